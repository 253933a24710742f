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
  Method dropEventMethod;

  public SDrop(PApplet parent){
    this.parent = parent;
    try{
      dropEventMethod = parent.getClass().getMethod("dropEvent", DropEvent.class);
    }
    catch(NoSuchMethodException e){
      PApplet.println("sDrop : no dropEvent(DropEvent) in the sketch");
    }
    // for JAVA2D the surface's native object is the canvas
    new DropTarget((Component) parent.getSurface().getNative(), DnDConstants.ACTION_COPY, this, true);
  }

  public void drop(DropTargetDropEvent event){
    if(!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
      event.rejectDrop();
      return;
    }
    event.acceptDrop(DnDConstants.ACTION_COPY);
    try{
      List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
      for(Object f : files){
        if(dropEventMethod != null){
          dropEventMethod.invoke(parent, new DropEvent((File) f));
        }
      }
      event.dropComplete(true);
    }
    catch(Exception e){
      e.printStackTrace();
      event.dropComplete(false);
    }
  }
}
