// stand-in for the sDrop library's DropEvent: one dropped file or folder
package drop;

import java.io.File;

public class DropEvent {

  File file;

  public DropEvent(File file){
    this.file = file;
  }

  // true for a file or a folder
  public boolean isFile(){
    return file != null;
  }

  public File file(){
    return file;
  }
}
