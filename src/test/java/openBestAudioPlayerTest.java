/*
 * Drives the audio player sketch with no window or sound card. Each test builds a fresh sketch
 * with a fixed random seed, a cleared audio output and an off-screen 700 by 220 canvas, then calls
 * the sketch's methods directly. Helpers write temporary WAV or AIFF tones and empty files of set
 * sizes for the folder explorer. Another helper reads the output buffer's peak after the audio
 * graph runs a few milliseconds in non real time. The tests cover folder exploration, decoding,
 * the player cap, dropped files and folders, the waveform drawing, and the file, image, text,
 * geometry and shuffling helpers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.sound.sampled.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import drop.DropEvent;
import net.beadsproject.beads.core.AudioContext;
import net.beadsproject.beads.ugens.Static;
import processing.awt.PGraphicsJava2D;
import processing.core.*;

// headless: no window, no sound card; the audio graph is run in non real time
public class openBestAudioPlayerTest {

  @TempDir Path dir;
  openBestAudioPlayer app;

  @BeforeEach
  void sketch(){
    app = new openBestAudioPlayer();
    // A fixed seed makes the sketch's random draws repeat, so the weighted folder draw and the
    // shuffles behave the same on every run.
    app.randomSeed(7);
    app.ac = AudioContext.getDefaultContext();
    // The default context is fetched again in each test, so its output is emptied first; the
    // output then carries only what the current test connects.
    app.ac.out.clearInputConnections();
    app.width = 700;
    app.height = 220;
    app.g = new PGraphicsJava2D();
    app.g.setParent(app);
    app.g.setSize(700, 220);
    // beginDraw readies the off-screen canvas so that draw() and the image calls can render
    // without a surface.
    app.g.beginDraw();
  }

  // a second of a square wave
  String tone(String name, AudioFileFormat.Type type) throws Exception {
    // 44100 frames of 16-bit mono make 88200 bytes, one second at 44100 Hz.
    byte[] data = new byte[88200];
    for(int i = 1; i < data.length; i += 2){
      // Only odd bytes are set, which are the high bytes in little-endian order, so each sample is
      // 60*256 = 15360 or -15360. Because i % 200 switches every 100 bytes, the sign flips every
      // 50 frames, giving a 441 Hz square wave.
      data[i] = (byte) (i % 200 < 100 ? 60 : -60);
    }
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    File f = dir.resolve(name).toFile();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, 44100), type, f);
    return f.getAbsolutePath();
  }

  File sized(String name, long bytes) throws Exception {
    File f = dir.resolve(name).toFile();
    try(RandomAccessFile r = new RandomAccessFile(f, "rw")){
      // setLength gives a file of exactly the requested size without writing content, which is
      // enough for size and extension checks.
      r.setLength(bytes);
    }
    return f;
  }

  /**
   * Returns the largest absolute sample in channels 0 and 1 of the output's current buffer, which
   * is 0 if nothing sounded.
   */
  float loudest(){
    float m = 0;
    for(int c = 0; c < 2; c++){
      for(int i = 0; i < app.ac.getBufferSize(); i++){
        m = Math.max(m, Math.abs(app.ac.out.getValue(c, i)));
      }
    }
    return m;
  }

  @Test
  void exploringQueuesSubfoldersAndAudioFilesUpTo20Mb() throws Exception {
    dir.resolve("a").toFile().mkdir();
    dir.resolve("b").toFile().mkdir();
    String wav = tone("one.wav", AudioFileFormat.Type.WAVE);
    String upper = tone("two.WAV", AudioFileFormat.Type.WAVE);
    // 21 MiB minus one byte is still accepted while exactly 21 MiB in the next line is skipped,
    // which pins the size cutoff between the two.
    String under = sized("under.aiff", 21*1048576L-1).getPath();
    sized("over.flac", 21*1048576L);
    sized("notes.txt", 10);
    app.foldersToExplore.add(app.new Directory(dir.toString(), 1));
    app.exploreDeeper();
    assertEquals(2, app.foldersToExplore.size());
    for(openBestAudioPlayer.Directory d : app.foldersToExplore){
      // The parent's weight of 1 is split evenly over its two subfolders, giving 0.5 each; the
      // explored parent leaves the queue.
      assertEquals(0.5f, d.weight);
    }
    // The listing order isn't fixed, so the paths are sorted before comparing; one < two < under.
    // The upper-case .WAV counts as audio, while the .txt file and the oversized .flac do not.
    app.filesToPlay.sort(null);
    assertEquals(Arrays.asList(wav, upper, under), app.filesToPlay);
    assertEquals(2, app.activeThread);
  }

  @Test
  void explorationDrawsByWeightAndDropsUnreadableFolders(){
    app.filesToPlay.add("keeps the sketch from quitting");
    app.foldersToExplore.add(app.new Directory(dir.resolve("weightless").toString(), 0));
    app.foldersToExplore.add(app.new Directory(dir.resolve("missing").toString(), 1));
    // The weightless folder has no share of the draw, so the missing folder is picked, fails to
    // list and is removed rather than kept.
    app.exploreDeeper();
    assertEquals(1, app.foldersToExplore.size());
    assertTrue(app.foldersToExplore.get(0).path.endsWith("weightless"));
  }

  @Test
  void everyFormatDecodesAndSounds() throws Exception {
    app.filesToPlay.add(tone("a.wav", AudioFileFormat.Type.WAVE));
    app.filesToPlay.add(tone("b.aif", AudioFileFormat.Type.AIFF));
    app.filesToPlay.add(getClass().getResource("/short.flac").getPath());
    app.filesToPlay.add(getClass().getResource("/short.mp3").getPath());
    for(int i = 0; i < 4; i++){
      // Resetting the play time before each call lets playSomething start the next file at once
      // instead of waiting for its scheduled time.
      app.nextPlayTime = 0;
      app.playSomething();
    }
    assertEquals(4, app.players.size());
    assertTrue(app.filesToPlay.isEmpty());
    assertTrue(app.nextPlayTime > app.millis());
    // Rendering 20 ms fills the output buffer, so the peak shows that the four decoded files
    // actually reach the output.
    app.ac.runForNMillisecondsNonRealTime(20);
    assertTrue(loudest() > 0.01f);
  }

  @Test
  void atMostFivePlayersAreKept() throws Exception {
    for(int i = 0; i < 7; i++){
      app.filesToPlay.add(tone(i+".wav", AudioFileFormat.Type.WAVE));
    }
    List<openBestAudioPlayer.Player> all = new ArrayList<>();
    for(int i = 0; i < 7; i++){
      app.nextPlayTime = 0;
      app.playSomething();
      all.add(app.players.get(app.players.size()-1));
    }
    // After seven plays only the newest five remain, in order, and the two oldest are removed.
    assertEquals(all.subList(2, 7), app.players);
    assertTrue(all.get(0).player.isDeleted());
    assertFalse(all.get(0).isPlaying());
    assertTrue(all.get(6).isPlaying());
  }

  @Test
  void droppingAFolderRestartsFromIt() throws Exception {
    app.filesToPlay.add(tone("a.wav", AudioFileFormat.Type.WAVE));
    app.playSomething();
    // The queued file and the root folder are placed here to show that a dropped folder clears
    // both queues.
    app.filesToPlay.add("other.wav");
    app.foldersToExplore.add(app.new Directory("/", 1));
    app.dropEvent(new DropEvent(dir.toFile()));
    app.handleDroppedFile();
    assertTrue(app.players.isEmpty());
    assertTrue(app.filesToPlay.isEmpty());
    assertEquals(1, app.foldersToExplore.size());
    assertEquals(dir.toString(), app.foldersToExplore.get(0).path);
    assertEquals(1f, app.foldersToExplore.get(0).weight);
    assertNull(app.droppedFile);
    assertEquals(0, app.activeThread);
  }

  @Test
  void aFolderDroppedWhileDrawingDoesNotStopTheDraw() throws Exception {
    app.filesToPlay.add(tone("a.wav", AudioFileFormat.Type.WAVE));
    app.playSomething();
    app.dropEvent(new DropEvent(dir.toFile()));
    Thread drop = new Thread(app::handleDroppedFile);
    // the drop's thread runs while draw reads the play log
    app.players = new ArrayList<openBestAudioPlayer.Player>(app.players){
      public openBestAudioPlayer.Player get(int i){
        if(drop.getState() == Thread.State.NEW){
          drop.start();
          try{
            drop.join(500);
          }
          catch(InterruptedException e){
          }
        }
        return super.get(i);
      }
    };
    app.activeThread = 1;
    app.draw();
    // draw has returned without throwing; waiting for the drop thread makes its effect visible
    // before the check.
    drop.join();
    assertTrue(app.players.isEmpty());
  }

  @Test
  void droppingAFileQueuesOnlyAudio() throws Exception {
    // The mixed-case .Flac extension is still recognised; only audio is queued, by absolute path.
    File audio = sized("drop.Flac", 10), text = sized("drop.txt", 10);
    app.dropEvent(new DropEvent(audio));
    app.handleDroppedFile();
    app.dropEvent(new DropEvent(text));
    app.handleDroppedFile();
    assertEquals(Arrays.asList(audio.getAbsolutePath()), app.filesToPlay);
  }

  @Test
  void aClippingWaveformStaysOnTheLastRow(){
    // A constant 1 is a full-scale signal, the largest value the waveform has to plot.
    app.ac.out.addInput(new Static(app.ac, 1));
    app.ac.runForNMillisecondsNonRealTime(10);
    app.activeThread = 1;
    app.draw();
    app.g.loadPixels();
    for(int x = 0; x < app.width; x++){
      // Every column must have red on row height-1, so a sample of 1 lands on the last row rather
      // than below the canvas.
      assertTrue(app.red(app.g.get(x, app.height-1)) > 0, "column "+x);
    }
  }

  @Test
  void folderListings() throws Exception {
    dir.resolve("sub").toFile().mkdir();
    String f = sized("f.txt", 1).getPath();
    // Two entries come back, the subfolder and the file, while getAllFoldersAndFilesFrom returns
    // folders and files in separate arrays.
    assertEquals(2, app.getAllFilesFrom(dir.toString()).length);
    String[][] both = app.getAllFoldersAndFilesFrom(dir.toString());
    assertArrayEquals(new String[]{ dir.resolve("sub").toString() }, both[0]);
    assertArrayEquals(new String[]{ f }, both[1]);
    assertTrue(app.inArray(app.getDrives(), "/"));
  }

  @Test
  void fileOperations() throws Exception {
    File src = dir.resolve("src/deep").toFile();
    src.mkdirs();
    Files.writeString(src.toPath().resolve("x.txt"), "copied");
    // The copy reaches the nested folder, and renameFile then moves the whole tree, leaving
    // nothing at the old path.
    app.copyDirectory(dir.resolve("src").toString(), dir.resolve("dst").toString());
    assertEquals("copied", Files.readString(dir.resolve("dst/deep/x.txt")));
    app.renameFile(dir.resolve("dst").toString(), dir.resolve("moved").toString());
    assertTrue(dir.resolve("moved/deep/x.txt").toFile().exists());
    assertFalse(dir.resolve("dst").toFile().exists());
  }

  @Test
  void images(){
    PImage background = app.createImage(4, 4, PApplet.RGB), cap = app.createImage(4, 4, PApplet.RGB);
    Arrays.fill(background.pixels, app.color(10, 10, 10));
    Arrays.fill(cap.pixels, app.color(10, 10, 10));
    // Index 5 on a 4-pixel-wide image is (1, 1), the only pixel that differs from the background,
    // so it alone stays opaque with its colour.
    cap.pixels[5] = app.color(200, 50, 100);
    cap.updatePixels();
    PImage kept = app.extractFromBackground(cap, background, 10);
    assertEquals(0, app.alpha(kept.get(0, 0)));
    assertEquals(255, app.alpha(kept.get(1, 1)));
    assertEquals(200, app.red(kept.get(1, 1)));
    PImage half = app.createImage(2, 1, PApplet.RGB);
    half.pixels[0] = app.color(255, 0, 0);
    half.pixels[1] = app.color(0, 0, 255);
    // Red and blue average (255 + 0) / 2 = 127.5, which is stored as 127.
    assertEquals(app.color(127, 0, 127), app.average(half));
  }

  @Test
  void text() throws Exception {
    // Inserted text isn't searched again, so each of the two a's becomes aa exactly once.
    assertEquals("aaXaa", app.findAndReplace("aXa", "a", "aa"));
    assertEquals(2, app.strPos("abcd", "cd"));
    assertEquals(-1, app.strPos("abcd", "ce"));
    assertEquals(-1, app.strPos("ab", "abc"));
    assertFalse(app.inArray(new String[]{ "a" }, "b"));
    assertEquals("wav", app.extension("/a.b/song.WAV"));
    // Only the final dot of the file name counts, so a leading dot or no dot gives an empty
    // extension, and the dot in the folder a.b is ignored.
    assertEquals("", app.extension(".hidden"));
    assertEquals("", app.extension("noext"));
    Path latin = dir.resolve("latin.txt");
    Files.write(latin, new byte[]{ 'c', 'a', 'f', (byte) 0xE9, '\n', 'x' });
    app.sketchPath();
    // Byte 0xE9 reads as é only under Latin-1, and the text is split into lines at the newline.
    assertArrayEquals(new String[]{ "caf\u00e9", "x" }, app.loadStringsEnc(latin.toString()));
  }

  @Test
  void geometry(){
    PVector[] square = { new PVector(0, 0), new PVector(10, 0), new PVector(10, 10), new PVector(0, 10) };
    assertTrue(app.contains(square, new PVector(5, 5)));
    assertFalse(app.contains(square, new PVector(15, 5)));
    assertEquals(20, app.vrMax(350, 10, 360));
    // The result is the signed shortest turn on a 360 circle: 350 to 10 is +20 across zero, and
    // the reverse is -20.
    assertEquals(-20, app.vrMax(10, 350, 360));
  }

  @Test
  void shuffling(){
    Integer[] a = new Integer[20];
    ArrayList<Integer> l = new ArrayList<>();
    for(int i = 0; i < 20; i++){
      a[i] = i;
      l.add(i);
    }
    List<Integer> order = new ArrayList<>(l);
    app.randomizeArray(a);
    app.randomizeArrayList(l);
    // With 20 elements and seed 7 the order changes, while the sorted checks below confirm that no
    // element is lost or duplicated.
    assertNotEquals(order, Arrays.asList(a));
    assertNotEquals(order, l);
    assertEquals(order, Arrays.stream(a).sorted().toList());
    assertEquals(order, l.stream().sorted().toList());
  }
}
