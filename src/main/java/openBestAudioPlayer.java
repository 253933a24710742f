/*
 * A Processing sketch that wanders the file system from its root drives, queues audio files it
 * finds and plays random ones at overlapping, randomly spaced times, drawing the output waveform
 * and a log of what is playing. Each frame, draw reads activeThread and starts exploreDeeper,
 * playSomething or handleDroppedFile on a background thread. Each of these sets the next start
 * value when it ends, so they run in turn, one at a time. They share foldersToExplore,
 * filesToPlay, players and droppedFile. Dropping a folder on the window restarts the search from
 * it, and dropping an audio file adds it to the queue. The remaining methods are general file,
 * string, image and geometry helpers.
 */
import net.beadsproject.beads.core.AudioContext;
import net.beadsproject.beads.ugens.Gain;
import net.beadsproject.beads.ugens.Panner;
import net.beadsproject.beads.data.SampleManager;
import net.beadsproject.beads.ugens.SamplePlayer;
import net.beadsproject.beads.ugens.Static;

import drop.DropEvent;
import drop.SDrop;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class openBestAudioPlayer extends PApplet {


SDrop drop;

/**
 * Directories not yet listed, each with a weight that sets how likely exploreDeeper is to pick it
 * next.
 */
ArrayList<Directory> foldersToExplore = new ArrayList<Directory>();
/**
 * Paths of audio files found but not yet played; each Player removes the path it takes.
 */
ArrayList<String> filesToPlay = new ArrayList<String>();

AudioContext ac;
/**
 * Live players; playSomething deletes the oldest whenever an addition makes more than five.
 */
ArrayList<Player> players = new ArrayList<Player>();

/**
 * Time in millis() before which playSomething starts no new Player.
 */
long nextPlayTime = 0;

/**
 * Set by dropEvent, then read and cleared by handleDroppedFile on a later cycle.
 */
File droppedFile = null;

// 0 = start exploreDeeper, 1 = exploring, 2 = start playSomething, 3 = playing, 4 = start handleDroppedFile, 5 = handling drop
int activeThread = 0;


public void setup(){
  frameRate(30);
  
  String[] files = getDrives();
  for(String f : files){
    // Every root drive starts with the same weight of 1.
    foldersToExplore.add(new Directory(f, 1));
  }
  
  // ac.out is the mix that every Player's gain feeds and that draw reads back for the waveform.
  ac = AudioContext.getDefaultContext();
  ac.start();

  
  drop = new SDrop(this);
}
public void draw(){
  background(0);
  
  stroke(80);
  for(int i = 0; i < width; i++){
    // Maps a pixel column to a buffer frame, e.g. buffer 512 and width 700: column 350 gives
    // 350*512/700 = 256.
    int buffIndex = i * ac.getBufferSize() / width;
    // A sample in -1..1 maps to 0..height, so 0 lands at 110 when height is 220; a value of
    // exactly 1 gives height, which the next line clamps.
    int vOffset = (int) ((1 + ac.out.getValue(0, buffIndex)) * height / 2);
    vOffset = Math.min(vOffset, height-1);
    point(i, vOffset);
  }
  
  
  fill(255);
  textSize(10);
  // The counts are hidden while a drop waits to be handled.
  if(droppedFile == null){
    text(foldersToExplore.size()+" folders to explore",20,30);
    text(filesToPlay.size()+" files to play",20,50);
  }
  text("play log : ",20,70);
  int currentY = 90;
  // the player threads delete players while the log is drawn
  synchronized(players){
    for(int i = 0; i < players.size(); i++){
      if(players.get(i).isPlaying()){
        text("   "+players.get(i).url,20,currentY);
        currentY += 20;
      }
    }
  }
  
  
  // activeThread cycles 0→1→2→3→4→5→0, so draw starts each step only after the previous thread has
  // set the next start value.
  if(activeThread == 0){
    activeThread = 1;
    thread("exploreDeeper");
  }
  if(activeThread == 2){
    activeThread = 3;
    thread("playSomething");
  }
  if(activeThread == 4){
    activeThread = 5;
    thread("handleDroppedFile");
  }
}

public void exploreDeeper(){
  // Exploring stops once 1000 files are queued, though folders may remain.
  if(foldersToExplore.size() > 0 && filesToPlay.size() < 1000){
    // Decide what directory to explore next;
    float totalWeights = 0;
    for(Directory f : foldersToExplore){
      totalWeights += f.weight;
    }
    // Weighted pick: with weights 1, 0.5, 0.5 the total is 2, and a target of 1.2 first fits under
    // the running sum 1.5, giving index 1.
    float target = random(totalWeights);
    totalWeights = 0;
    // Stays 0 if float rounding leaves the target above every running sum.
    int targetI = 0;
    for(int i = 0; i < foldersToExplore.size(); i++){
      totalWeights += foldersToExplore.get(i).weight;
      if(totalWeights >= target){
        targetI = i;
        break;
      }
    }
    
    Directory thisDirectory = foldersToExplore.remove(targetI);
    float thisWeight = thisDirectory.weight;
    String thisPath = thisDirectory.path;
    // If a folder cannot be listed, listFiles returns null and the loop throws; the exception is
    // swallowed and the folder is already removed, so it is not retried.
    try{
      // Open the directory
      // populate the arrays
      String[][] discoveries = getAllFoldersAndFilesMaxSizeFrom(thisPath,20);
      // per new folder of this directory folder...
      float childrenWeight = thisWeight/max(1,discoveries[0].length);
      for(String f : discoveries[0]){
        foldersToExplore.add(new Directory(f, childrenWeight));
      }
      // per file of this directory folder...
      for(String f : discoveries[1]){
        String extension = extension(f);
        if(extension.equals("wav") || extension.equals("aif") || extension.equals("aiff") || extension.equals("flac") || extension.equals("mp3")){
          filesToPlay.add(f);
        }
      }
    }
    catch(Exception e){
    }
  }
  // The sketch quits once there is nothing left to explore or play.
  if(foldersToExplore.size()+filesToPlay.size() == 0){
    exit();
  }
  
  activeThread = 2;
}
public void playSomething(){
  if(filesToPlay.size() > 0){
    if(millis() >= nextPlayTime){
      try{
        // The constructor takes its path from filesToPlay; any exception while building it is
        // printed and the cycle goes on.
        players.add(new Player());
        synchronized(players){
          if(players.size() > 5){
            players.get(0).delete();
            System.gc();
          }
        }
        // The next start falls 0.1 to 10 seconds from now.
        nextPlayTime = floor(millis()+random(100,10000));
      }
      catch(Exception e){
        println(e);
      }
    }
  }
  activeThread = 4;
}

/**
 * A folder waiting to be listed and its share of the selection weight.
 */
class Directory{
  String path;
  float weight;
  Directory(String path, float weight){
    this.path = path;
    this.weight = weight;
  }
}

/**
 * One sample playing through its own panner and gain into ac.out.
 */
class Player{

  SamplePlayer player;
  Panner panner;
  Gain gain;
  String url;
  Player(){
    url = filesToPlay.remove(floor(random(filesToPlay.size())));
    player = new SamplePlayer(SampleManager.sample(url));
    
    panner = new Panner(ac, 0);
    // Two channels at half volume.
    gain = new Gain(2, 0.5f);
    panner.setPos(random(-1,1));
    panner.addInput(player);
    // The player removes itself when it reaches the end, after which isPlaying reports false.
    player.setKillOnEnd(true);
    float rate = 1;
    // There is a 30% chance of a rate other than 1, drawn with a random upper bound below 2.
    if(random(1) < 0.3f){
      // We have a chance to do something crazy with the sample!
      rate = random(1,random(0,2));
    }
    // There is a 20% chance, independent of the one above, of playing in reverse.
    if(random(1) < 0.2f){
      // We have a chance to do something crazy with the sample!
      rate *= -1;
    }
    player.setRate(new Static(rate));
    panner.addInput(player);
    gain.addInput(panner);  
    ac.out.addInput(gain);
    
    // Starts at a random point within the sample's length rather than at its beginning.
    player.start(random( (float) player.getSample().getLength()));
  }
  
  /**
   * Pauses playback, drops the sample from SampleManager's cache and clears its data, disconnects
   * and kills the chain, then leaves players; callers hold the players lock.
   */
  public void delete(){
    player.pause(true);
    if(player.getSample() != null){
      SampleManager.removeSample(player.getSample());
      player.getSample().clear();
    }
    player.removeAllConnections(panner);
    panner.removeAllConnections(gain);
    gain.removeAllConnections(ac.out);
    panner.kill();
    player.kill();
    gain.kill();
    players.remove(this);
  }
  /**
   * False once the SamplePlayer is deleted, for example after reaching its end, so draw lists only
   * live sounds.
   */
  public boolean isPlaying(){
    if(player.isDeleted()){
      return false;
    }
    if(url == null){
      return false;
    }
    return true;
  }
}

/**
 * Called by SDrop; it only stores the file so the work happens on the handleDroppedFile thread.
 */
public void dropEvent(DropEvent theDropEvent) {
  // if the dropped object is a file
  if(theDropEvent.isFile()){
    // keep it for handleDroppedFile
    droppedFile = theDropEvent.file();
  }
}
public void handleDroppedFile(){
  
  if(droppedFile != null){
    if(droppedFile.isDirectory()){
      synchronized(players){
        // Ends only because delete removes the player from the list.
        while(players.size() > 0){
          players.get(0).delete();
          System.gc();
        }
      }
      foldersToExplore.clear();
      filesToPlay.clear();
      // A dropped folder replaces the whole search and starts again at weight 1.
      foldersToExplore.add(new Directory(droppedFile.getAbsolutePath(),1));
    }
    else{
      String extension = extension(droppedFile.getAbsolutePath());
      if(extension.equals("wav") || extension.equals("aif") || extension.equals("aiff") || extension.equals("flac") || extension.equals("mp3")){
        filesToPlay.add(droppedFile.getAbsolutePath());
      }
    }
    // Cleared so the counts reappear and the drop is not handled twice.
    droppedFile = null;
  }
  
  activeThread = 0;
}





/**
 * Returns b-a wrapped into -m/2..m/2, e.g. a=350, b=10, m=360: -340 is below -180, so the result
 * is 20.
 */
public float vrMax(float a, float b, float m){
  float d1 = b-a;
  if(d1 > m/2){
    d1 -= m;
  }
  if(d1 < -m/2){
    d1 += m;
  }
  return d1;
}
/**
 * Full path of the chosen file, or null when the dialog is cancelled.
 */
public String getDialogFileUrl(String label){
  Frame frame = new Frame();
  FileDialog fileDialog = new FileDialog(frame, label, FileDialog.LOAD);
  fileDialog.setVisible(true);
  if(fileDialog.getFile() != null){
    return fileDialog.getDirectory() + fileDialog.getFile();
  }
  return null;
}
public String getDialogFolderUrl(String label){
  Frame frame = new Frame();
  FileDialog fileDialog = new FileDialog(frame, label, FileDialog.LOAD);
  fileDialog.setVisible(true);
  // Folder of the chosen file; null when cancelled.
  return fileDialog.getDirectory();
}
public String[] getDialogAllFilesUrl(String label){
  Frame frame = new Frame();
  FileDialog fileDialog = new FileDialog(frame, label, FileDialog.LOAD);
  fileDialog.setVisible(true);
  // a cancelled dialog gives no folder
  if(fileDialog.getDirectory() == null){
    return null;
  }
  return getAllFilesFrom(fileDialog.getDirectory());
}
/**
 * Every entry, folders included, as a path; a folder that cannot be listed makes listFiles null
 * and this throws.
 */
public String[] getAllFilesFrom(String folderUrl){
  File folder = new File(folderUrl);
  File[] filesPath = folder.listFiles();
  String[] result = new String[filesPath.length];
  for(int i = 0; i < filesPath.length; i++){
    result[i] = filesPath[i].toString();
  }
  return result;
}
// returns an array of two arrays : folders then files separately
public String[][] getAllFoldersAndFilesFrom(String folderUrl){
  File folder = new File(folderUrl);
  File[] filesPath = folder.listFiles();
  ArrayList<String> folders = new ArrayList<String>();
  ArrayList<String> files = new ArrayList<String>();
  for(int i = 0; i < filesPath.length; i++){
    if(filesPath[i].isDirectory()){
      folders.add(filesPath[i].toString());
    }
    else{
      files.add(filesPath[i].toString());
    }
  }
  String[][] result = new String[2][];
  result[0] = folders.toArray(new String[folders.size()]);
  result[1] = files.toArray(new String[files.size()]);
  return result;
}
/**
 * Like getAllFoldersAndFilesFrom, but it keeps only files whose whole megabytes do not exceed
 * limitMb; folders are kept whatever their size.
 */
public String[][] getAllFoldersAndFilesMaxSizeFrom(String folderUrl, float limitMb){
  File folder = new File(folderUrl);
  File[] filesPath = folder.listFiles();
  ArrayList<String> folders = new ArrayList<String>();
  ArrayList<String> files = new ArrayList<String>();
  for(int i = 0; i < filesPath.length; i++){
    if(filesPath[i].isDirectory()){
      folders.add(filesPath[i].toString());
    }
    else{
      // Integer division: a 20.9 MB file gives 20 and passes a limit of 20, while 21 MB does not.
      if(filesPath[i].length()/1048576 <= limitMb){
        files.add(filesPath[i].toString());
      }
    }
  }
  String[][] result = new String[2][];
  result[0] = folders.toArray(new String[folders.size()]);
  result[1] = files.toArray(new String[files.size()]);
  return result;
}
public String[] getDrives(){
  File[] paths = File.listRoots();
  String[] urls = new String[paths.length];
  for(int i = 0; i < paths.length; i++){
    urls[i] = paths[i].toString();
  }
  return urls;
}
public void renameFile(String urlA, String urlB){
  // Both paths are resolved against the sketch folder; a failure is only printed.
  File file = new File(sketchPath(urlA));
  File file2 = new File(sketchPath(urlB));
 
  boolean success = file.renameTo(file2);
   
  if (!success) {
    // File was not successfully renamed
    println(urlA+" was not renamed to "+urlB);
  }
}
public void copyDirectory(String urlA, String urlB) throws IOException{
  File srcDir = new File(sketchPath(urlA));
  File dstDir = new File(sketchPath(urlB));
  
  try {
    copyDirectoryRec(srcDir, dstDir);
  } catch (IOException e) {
    e.printStackTrace();
    // The trace is printed here and the exception still reaches the caller.
    throw e;
  }
}
public void copyDirectoryRec(File srcDir, File dstDir) throws IOException {
  if (srcDir.isDirectory()) {
    if (!dstDir.exists()) {
      // mkdir creates only the last level, so dstDir's parent must already exist.
      dstDir.mkdir();
    }
    String[] children = srcDir.list();
    for (int i = 0; i < children.length; i++) {
      copyDirectoryRec(new File(srcDir, children[i]), new File(dstDir, children[i]));
    }
  } else {
    copyFile(srcDir,dstDir);
  }
}
public void copyFile(File src, File dst) throws IOException {
  // both streams are closed even when the copy fails
  try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
  }
}
public PImage extractFromBackground(PImage entireCap, PImage background, float distoMask){
  PImage mask = createImage(background.width, background.height, RGB);
  PImage maskedCap = entireCap.get();
  for(int x = 0; x < background.width; x++){
    for(int y = 0; y < background.height; y++){
      int a = maskedCap.get(x,y), b = background.get(x,y);
      // Each mask channel is the absolute difference from the background times distoMask, clamped
      // to 0..255, e.g. a difference of 10 with distoMask 4 gives 40; pixels matching the
      // background get low mask values.
      mask.set(x,y,color(constrain(abs(red(a)-red(b))*distoMask,0,255),constrain(abs(green(a)-green(b))*distoMask,0,255),constrain(abs(blue(a)-blue(b))*distoMask,0,255)));
    }
  }
  maskedCap.mask(mask);
  // Drawing onto a JAVA2D canvas and reading it back gives a new image with the mask applied.
  PGraphics maskedGraphics = createGraphics(maskedCap.width, maskedCap.height, JAVA2D);
  maskedGraphics.beginDraw();
  maskedGraphics.image(maskedCap,0,0);
  maskedGraphics.endDraw();
  maskedCap = maskedGraphics.get();
  return maskedCap;
}
public String findAndReplace(String o, String f, String r){
  for(int i = 0; i <= o.length()-f.length(); i++){
    if(o.substring(i,i+f.length()).equals(f)){
      o = o.substring(0,i)+r+o.substring(i+f.length(),o.length());
      // Skips past the inserted text, so text that contains f is not matched again: "aaa" with f
      // "a" and r "aa" gives "aaaaaa".
      i += r.length()-1;
    }
  }
  return o;
}
/**
 * Index of needle's first occurrence in haystack, or -1.
 */
public int strPos(String haystack, String needle){
  for(int i = 0; i <= haystack.length()-needle.length(); i++){
    if(haystack.substring(i,i+needle.length()).equals(needle)){
      return i;
    }
  }
  return -1;
}
// LOADS A TEXT FILE SPECIFYING "ISO-8859-1" ENCODING
public String[] loadStringsEnc(String url){
  InputStream input=this.createInput(url);
  BufferedReader reader=null;
  try{
    reader = new BufferedReader(new InputStreamReader(input,"ISO-8859-1"));
  }catch (IOException e){
    e.printStackTrace();
    exit();
  }
  return loadStrings(reader);
}
public boolean contains(PVector[] points, PVector test) {
  int i;
  int j;
  boolean result = false;
  // Even-odd rule: j trails i as the previous vertex, which closes the polygon, and each edge that
  // straddles test.y with its crossing to the right of test.x flips the result.
  for (i = 0, j = points.length - 1; i < points.length; j = i++) {
    if ((points[i].y > test.y) != (points[j].y > test.y) &&
     (test.x < (points[j].x - points[i].x) * (test.y - points[i].y) / (points[j].y - points[i].y) + points[i].x)) {
       result = !result;
    }
  }
  return result;
}
public boolean inArray(String[] hs, String n){
  for(String s : hs){
    if(s.equals(n)){
      return true;
    }
  }
  return false;
}
public int average(PImage img){
  img.loadPixels();
  // Sums are kept in long so large images do not overflow an int.
  long r = 0, g = 0, b = 0;
  for(int c : img.pixels){
    r += c >> 16 & 0xFF;
    g += c >> 8 & 0xFF;
    b += c & 0xFF;
  }
  r /= img.pixels.length;
  g /= img.pixels.length;
  b /= img.pixels.length;
  return color((int) r,(int) g,(int) b);
}
public <T> void randomizeArray(T[] as){
  ArrayList<T> a1 = new ArrayList<T>();
  ArrayList<T> a2 = new ArrayList<T>();
  for(T a : as){
    a1.add(a);
  }
  while(a1.size() > 0){
    // Drawing a random remaining element each time gives a shuffle.
    a2.add(a1.remove(floor(random(a1.size()))));
  }
  for(int i = 0; i < as.length; i++){
    as[i] = a2.get(i);
  }
}
public <T> void randomizeArrayList(ArrayList<T> as){
  ArrayList<T> a2 = new ArrayList<T>();
  // Shuffles in place: it empties the list into a2 in random order, then refills it.
  while(as.size() > 0){
    a2.add(as.remove(floor(random(as.size()))));
  }
  for(T a : a2){
    as.add(a);
  }
}
public String extension(String e){
  // Scans back for the last dot and returns the text after it in lower case, so "Song.MP3" gives
  // "mp3"; with no dot after the first character it returns "".
  for(int pos = e.length()-1; pos > 0; pos--){
    if(e.charAt(pos) == '.'){
      return e.substring(pos+1,e.length()).toLowerCase();
    }
  }
  return "";
}
/**
 * Sets the window size that draw scales the waveform to.
 */
public void settings() {  size(700, 220); }
static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "openBestAudioPlayer" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
