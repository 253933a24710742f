// stand-in for the sDrop library (not served by any registry): takes files and folders
// dropped on the sketch's window and hands each to the sketch's dropEvent(DropEvent)
package drop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {

  PApplet parent;

  public SDrop(PApplet parent){
    this.parent = parent;
    // for JAVA2D the surface's native object is the canvas
    new DropTarget((Component) parent.getSurface().getNative(), DnDConstants.ACTION_COPY, this, true);
  }

  // a file manager's text/uri-list arrives as a java file list too
  public void drop(DropTargetDropEvent event){
    event.acceptDrop(DnDConstants.ACTION_COPY);
    try{
      Method dropEvent = parent.getClass().getMethod("dropEvent", DropEvent.class);
      for(Object f : (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)){
        dropEvent.invoke(parent, new DropEvent((File) f));
      }
      event.dropComplete(true);
    }
    catch(Exception e){
      e.printStackTrace();
      event.dropComplete(false);
    }
  }
}
