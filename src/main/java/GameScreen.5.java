import com.telrivia.fullscreen.game.GAMECANVAS;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
  private static MIDlet midlet = null;
  private static Display display = null;
  private static byte[] buffer = new byte[68];
  
  public static Graphics graphics = null;
  
  private static int[] scratch;
  
  private long lastTick = 0L;
  public static long currentSoundHandle = -1L;

  private int phase = 0;
  private final static int[] rowCounts = {3, 3, 6};
  private final static int[] animSpeeds = {4, 4, 1};
  private final static int[] animIndexes = {0, 1, 2};
  private final static int[] xOffsets = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
  private final static int[] offsetTable = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
  public final static String[] digitLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
  
  public static int charWidth;
  
  public static int[] slots = new int[9];
  public static Image backgroundImage;
  public static Image backdrop;
  public static Image spriteSheet;
  public static Image hudImage;
  
  public static int cameraOffset;
  public static int lives;
  public static int tickCount;
  public static int cameraX2;
  public static int flags;
  public static int bonusCounter;
  
  public static int mode;
  public static int lastKey;
  public static boolean soundEnabled;
  
  public static KeyedEntryTable actionQueue;
  public static KeyedEntryTable effectLists;
  
  public static CacheEntry gameState;
  public static int bulletCount;
  
  private static int[][] scriptOffsets;
  private static int[][] deltaTables;  
  
  private static int[][][] frameData;  
  public static int[][][][] animData;  
  
  public static int[] gameVars;  
  
  public static int gearB;
  public static int heldBits;
  public static int extraBits;
  public static int progress;  
  
  private static byte[] dataBytes;
  private static int pendingFlags;
  private static Player[] players;
  private static int[] playerIds;
  private static int[] playerLoops;
  private static int[] pendingTracks;
  private static boolean[] pendingLoops;
  private static boolean[] pendingRestarts;
  private static int[] playerOrder;
  private static long playerStopTime;  
  private final static int[] playerSlots;
  private final static int[] playerSlotsAlt;
  private static int bannerHeight;
  private static volatile boolean running;
  
  public static int groundY;
  public static int baseY;
  public static int bonusTimer;
  private static int heightOverflow;
  public static int cursor;
  public static Font font;
  public static int lineHeight;
  public static Font largeFont;
  private static boolean busy;
  public static GameScreen instance;
  
  public static final String[] resourcePaths;
  public final static String[] mimeTypes;
  public final static int[] tileTypes;
  public final static int[] levelTimeLimits;
  public final static String[] languageNames;

  public static String[] labels;
  
  private static void decodeSums(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < counts.length; i++) {
      int count = counts[i];
      int[] sums = new int[count];
      int sum = 0;
      for(int j = 0; j < count; j++) {
        sum += words[index++];
        sums[j] = sum;
      }
      scriptOffsets[i] = sums;
    }
  }
  
  private static void decodeGrids(int[] words, int[] counts) {
    int index = 0;
    int groups = counts.length / 4;
    for(int g = 0; g < groups; g++) {
      for(int k = 0; k < 4; k++) {
        int n = counts[g * 4 + k];
        if(n == 0) {
          animData[g][k] = (int[][]) null;
        } 
        else {
          int[][] grid = new int[n][4];
          for(int m = 0; m < n; m++) {
            int word = words[index++];
            if(grid[m] == null) {
              grid[m] = new int[4];
            }
            grid[m][0] = ((word >> 24) & 0xff) - 128;
            grid[m][1] = ((word >> 16) & 0xff) - 128;
            grid[m][2] = ((word >> 8) & 0xff) - 128;
            grid[m][3] = ((word >> 0) & 0xff) - 128;
          }
          animData[g][k] = grid;
        }
      }
    }
  }
  
  // Each shape has six values packed into one and a half ints.
  private static void decodeShapes(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < 9; i++) {
      int n = counts[i] * 4 / 6;
      int[][] shapes = new int[n][6];
      int k = 0;
      while(k < n) {
        int word = words[index++];
        shapes[k] = new int[6];
        shapes[k][0] = (word >> 24) & 0xff;
        shapes[k][1] = (word >> 16) & 0xff;
        shapes[k][2] = (word >> 8) & 0xff;
        shapes[k][3] = (word >> 0) & 0xff;
        int word2 = words[index++];
        shapes[k][4] = ((word2 >> 24) & 0xff) - 64;
        shapes[k][5] = ((word2 >> 16) & 0xff) - 64;
        if(++k < n) {
          shapes[k] = new int[6];
          shapes[k][0] = (word2 >> 8) & 0xff;
          shapes[k][1] = (word2 >> 0) & 0xff;
          int word3 = words[index++];
          shapes[k][2] = (word3 >> 24) & 0xff;
          shapes[k][3] = (word3 >> 16) & 0xff;
          shapes[k][4] = ((word3 >> 8) & 0xff) - 64;
          shapes[k][5] = ((word3 >> 0) & 0xff) - 64;
          k++;
        }
      }
      frameData[i] = shapes;
    }
  }
  
  private static void decodeOffsets(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < counts.length; i++) {
      int n = counts[i];
      int[] offsets = new int[n * 4];
      int k = 0;
      for(int j = 0; j < n; j++) {
        int word = words[index++];
        offsets[k++] = ((word >> 24) & 0xff) - 100;
        offsets[k++] = ((word >> 16) & 0xff) - 100;
        offsets[k++] = ((word >> 8) & 0xff) - 100;
        offsets[k++] = ((word >> 0) & 0xff) - 100;
      }
      deltaTables[i] = offsets;
    }
  }
  
  private static int[] readIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int count = byteCount / 4;
    if(byteCount % 4 != 0) {
      count++;
    }
    int[] values = new int[count];
    int start = offset;
    for(int i = 0; i < count; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }
  
  private static int[] readCountedIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int skipped = 0;
    int size = readIntAt(buf, offset);
    offset += 4;
    int[] values = new int[size];
    for(int i = 0; i < size; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }
  
  private static int[] readFixedIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int count = byteCount / 4;
    int[] values = new int[count];
    int start = offset;
    for(int i = 0; i < count; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }
  
  public static void selectChunk(int chunk) {
    if(chunk < 0) {
      chunk = 0;
    }
    if(chunk > languageNames.length) {
      chunk = languageNames.length;
    }
    int tag = -30106927;
    switch(chunk) {
      case 0:
        tag = -30106927;
        break;
      case 1:
        tag = -30106926;
        break;
      case 2:
        tag = -30106924;
        break;
      case 3:
        tag = -30106920;
        break;
      case 4:
        tag = -30106913;
    }
    parseChunks(tag);
  }
  
  private static final void loadDataFile() {
    dataBytes = new byte[20480];
    try {
      InputStream resourceAsStream = ((Object) instance).getClass().getResourceAsStream("dd.dat");
      pendingFlags = 0;
      while(true) {
        int read = resourceAsStream.read(dataBytes, pendingFlags, dataBytes.length - pendingFlags);
        if(read <= 0) {
          return;
        }
        pendingFlags += read;
      }
    } 
    catch(Exception ex) {}
  }
  
  // Walks the chunks of dd.dat (tag, length, payload); a non-zero filter loads only that tag.
  private static void parseChunks(int filter) {
    if(dataBytes == null) {
      loadDataFile();
    }
    byte[] data = dataBytes;
    int end = pendingFlags;
    try {
      int step = 1;
      int more = 1;
      int pos = 0;
      Object spare1 = null;
      Object spare2 = null;
      while(more != 0) {
        int id = readIntAt(data, pos);
        pos += 4;
        int length = readIntAt(data, pos);
        pos += 4;
        if(filter == 0 || filter == id) 
        ;
        else 
          id = 0;
      switch(id) {
        case -30106927:
        case -30106926:
        case -30106924:
        case -30106920:
        case -30106913:
          if(filter == id) {
          labels = unpackStrings(readIntArray(id, length, data, pos));
          }
          break;
        case 878698705: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeOffsets(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 887091153: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeShapes(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 911470546: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeSums(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 966262737: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeGrids(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        }
      pos += length;
      if(pos >= end) {
        more = 0;
      }
      }
    }
    catch(Exception ex) {}
  }
  
  // Characters are packed four per int; each string ends with the byte 1.
  public static String[] unpackStrings(int[] words) {
    int capacity = words.length * 4;
    StringBuffer text = new StringBuffer(capacity);
    int separator = 1;
    int count = 0;
    for(int w = 0; w < words.length; w++) {
      int word = words[w];
      for(int shift = 0; shift < 4; shift++) {
        char ch = (char) ((word >> 8 * (3 - shift)) & 0xff);
        text.append(ch);
        if(ch == '\u0001') {
          count++;
        }
      }
    }
    String[] result = new String[count];
    String joined = text.toString();
    int start = 0;
    int found = 0;
    for(int indexOf = joined.indexOf(1, start); indexOf >= 0; indexOf = joined.indexOf(1, start)) {
      String piece = joined.substring(start, indexOf);
      result[found++] = piece;
      start = indexOf + 1;
    }
    return result;
  }
  
  public static void updateAudio() {
    applyMode();
    if(mode != 1 && (lastKey != 6 || gameState.kind == 68)) {
      stopAllPlayers();
    } else {
      playTrack(lastKey, false);
    }
  }
  
  public static void playTrack(int trackId, boolean loop) {
    if(gameState.kind != 64 && gameState.kind != 68 && gameState.kind != 70) {
      loop = false;
    }
    if(soundEnabled) {
      if(trackId < 6) {
        requestPlay(trackId, loop);
      } else {
        playIfIdle(trackId, loop);
      }
    }
  }
  
  public static void ensureSetting(int setting) {
    if(gameVars[4] == 0) {
      return;
    }
  }

  
  public static void showMessage(CacheEntry entry, String message) {
    if(entry.stage >= 0) {
      entry.stage = -1;
      clearScreen(0);
      setColor(16777215);
      if(message.length() > 0) {
        drawText(0, 16, message);
      }
    }
    if((heldBits & 131072) != 0) {
      exitGame();
    }
    flags |= 16;
  }
  
  // Moves the given entry (or the least recently used one for -1) to the front of the order.
  private static int moveToFront(int trackId) {
    if(trackId == -1) {
      trackId = playerOrder[5];
    }
    int index = 0;
    while(index < 6) {
      if(playerOrder[index] != trackId) {
        index++;
        continue;
      }
      for(int shift = index; shift > 0; shift--) {
        playerOrder[shift] = playerOrder[shift - 1];
      }
      playerOrder[0] = trackId;
      break;
    }
    return trackId;
  }
  
  public static void stopAllPlayers() {
    for(int i = 0; i < 6; i++) {
      Player player = players[i];
      if(player != null && player.getState() == 400 && playerLoops[i] != 3) {
        playerLoops[i] = 2;
        pendingTracks[i] = -1;
        try {
          player.stop();
        } 
        catch(MediaException ex) {}
      }
    }
  }
  
  public static void closeAllPlayers() {
    for(int i = 0; i < 6; i++) {
      Player player = players[i];
      if(player != null) {
        playerLoops[i] = 3;
        pendingTracks[i] = -1;
        playerIds[i] = -1;
        player.close();
      }
    }
  }
  
  private static void preloadTracks(int[] tracks) {
    int count = (tracks.length < 6) ? tracks.length : 6;
    for(int i = 0; i < count; i++) {
      openPlayer(tracks[i], false, false);
    }
  }
  
  private static void playIfIdle(int trackId, boolean loop) {
    if(running) {
      return;
    }
    if(playerStopTime != -1L && playerStopTime > System.currentTimeMillis()) {
      return;
    }
    for(int i = 0; i < 6; i++) {
      if(playerIds[i] == trackId) {
        Player player = players[i];
        if(player != null && (player.getState() == 400 || playerLoops[i] == 1)) {
          return;
        }
      }
    }
    requestPlay(trackId, loop);
  }
  
  public static void requestPlay(int trackId, boolean loop) {
    if(!busy && trackId < 6) {
      return;
    }
    busy = false;
    startTrack(trackId, loop);
  }
  
  private static void startTrack(int trackId, boolean loop) {
    if(trackId >= 6) {
      stopAllPlayers();
      closeAllPlayers();
      playerStopTime = System.currentTimeMillis() + 500L;
    }
    for(int pass = 0; pass < 2; pass++) {
      for(int index = 0; index < 6; index++) {
        if(playerIds[index] == trackId) {
          moveToFront(trackId);
          switch(playerLoops[index]) {
            case 0:
              switch(players[index].getState()) {
                case 100:
                case 200:
                case 300:
                  try {
                    players[index].realize();
                    players[index].setLoopCount(loop ? -1 : 1);
                    try {
                      players[index].setMediaTime(0L);
                    } 
                    catch(MediaException ex) {
                    }
                    busy = false;
                    stopAllPlayers();
                    players[index].start();
                  } 
                  catch(MediaException ex) {
                  }
                  break;
                case 400:
                {
                  pendingTracks[index] = trackId;
                  pendingLoops[index] = loop;
                  int previousState = playerLoops[index];
                  playerLoops[index] = 2;
                  try {
                    players[index].stop();
                  } 
                  catch(MediaException ex) {
                    playerLoops[index] = previousState;
                  }
                }
              }
              break;
            case 1:
            case 2:
              pendingTracks[index] = trackId;
              pendingLoops[index] = loop;
              break;
            default:
              return;
          }
          return;
        }
      }
      if(pass == 0 && !openPlayer(trackId, loop, true)) {
        break;
      }
    }
  }
  
  private static boolean openPlayer(int trackId, boolean loop, boolean restart) {
    int slot = moveToFront(-1);
    Player player = players[slot];
    if(player != null) {
      if(player.getState() != 0) {
        playerLoops[slot] = 3;
        pendingTracks[slot] = trackId;
        pendingLoops[slot] = loop;
        pendingRestarts[slot] = restart;
        playerIds[slot] = -1;
        player.close();
        return false;
      }
      players[slot] = null;
      System.gc();
    }
    int attempt = 0;
    try {
      players[slot] = Manager.createPlayer(((Object) display).getClass()
          .getResourceAsStream(resourcePaths[trackId]), mimeTypes[tileTypes[trackId]]);
      players[slot].addPlayerListener(instance);
      players[slot].realize();
      playerLoops[slot] = 0;
      pendingTracks[slot] = -1;
      playerIds[slot] = trackId;
      attempt = 1;
    } 
    catch(Exception ex) {
    }
    return true;
  }

  
  public synchronized void playerUpdate(Player player, String event, Object info) {
    try {
      if(event == "error") {
      }
      else if(event == "deviceUnavailable") {
        instance.hideNotify();
        return;
      }
      else if(event == "deviceAvailable") {
        instance.showNotify();
        return;
      }
      int index = -1;
      int i = 0;
      while(true) {
        if(i < 6) {
          if(player != players[i]) {
            i++;
            continue;
          }
          index = i;
        }
        if(index != -1) {
          if(event == "started") {
            playerLoops[index] = 0;
            if(pendingTracks[index] != -1) {
              playerLoops[index] = 2;
              try {
                player.stop();
              } 
              catch(MediaException ex) {
              }
            }
          }
          else if(event == "stopped" || event == "endOfMedia") {
            if(playerLoops[index] == 3) {
              return;
            }
            playerLoops[index] = 0;
            if(pendingTracks[index] != -1 && pendingTracks[index] == playerIds[index]) {
              if(event == "endOfMedia" && players[index].getState() == 400) {
                playerLoops[index] = 2;
                try {
                  player.stop();
                } 
                catch(MediaException ex) {
                }
                return;
              }
              playerLoops[index] = 1;
              pendingTracks[index] = -1;
              try {
                try {
                  players[index].setLoopCount(pendingLoops[index] ? -1 : 1);
                } 
                catch(Exception ex) {
                }
                try {
                  player.setMediaTime(0L);
                } 
                catch(MediaException ex) {
                }
                player.start();
              } 
              catch(Exception ex) {
                playerLoops[index] = 0;
              }
            }
          }
          else if(event == "closed") {
            playerLoops[index] = 0;
            playerIds[index] = -1;
            if(pendingTracks[index] != -1) {
              int trackId = pendingTracks[index];
              pendingTracks[index] = -1;
              int j;
              for(j = 0; j < 6 && playerOrder[j] != index; j++) {
              }
              for(; j < 5; j++) {
                playerOrder[j] = playerOrder[j + 1];
              }
              playerOrder[5] = index;
              if(openPlayer(trackId, pendingLoops[index], true) && pendingRestarts[index]) {
                requestPlay(trackId, pendingLoops[index]);
              }
            }
          }
          return;
        }
        return;
      }
    } 
    catch(Exception ex) {
    }
  }
  
  public static void applyMode() {
    if(mode != bannerHeight) {
      stopAllPlayers();
      closeAllPlayers();
      if(mode == 0) {
        preloadTracks(playerSlots);
      } 
      else {
        preloadTracks(playerSlotsAlt);
      }
    }
    bannerHeight = mode;
  }
  
  public static void requestHide() {
    instance.hideNotify();
  }
  
  public synchronized void showNotify() {
    try {
      if(!running) {
        return;
      }
      running = false;
      extraBits = 0;
      gearB = 0;
      heldBits = 0;
      if((flags & 8) == 0) {
        return;
      }
      if(gameState.kind == 68) {
        gameState.stage = 0;
        effectLists.setEntryKey(70, gameState);
      }
      gameState.redraw = true;
      flags &= -9;
      bonusCounter = levelTimeLimits[gameVars[5]];
      currentSoundHandle = -1L;
      display.callSerially(this);
    } 
    catch(Exception ex) {
    }
  }
  
  public synchronized void hideNotify() {
    try {
      if(!running) {
        running = true;
        flags |= 8;
        saveData();
        stopAllPlayers();
        System.gc();
      }
    } 
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public GameScreen(Display screenDisplay, MIDlet app) {
    super(false);
    display = screenDisplay;
    midlet = app;
    setFullScreenMode(true);
    graphics = getGraphics();
    if(graphics != null) {
      graphics.setClip(0, 0, 176, 208);
    }
    largeFont = Font.getFont(0, 0, 8);
    font = Font.getFont(0, 0, 8);
    lineHeight = font.getHeight();
    if(graphics != null) {
      graphics.setFont(font);
    }
    lineHeight = font.getHeight();
    groundY = 208 - (lineHeight + 2);
    cursor = 45;
    baseY = groundY - cursor;
    if(baseY < 140) {
      heightOverflow = 140 - baseY;
      baseY = 140;
    } else {
      heightOverflow = 0;
    }
    if(baseY > 140) {
      baseY = 140;
    }
    int remainder = baseY % 20;
    baseY -= remainder;
    int half = remainder / 2;
    int rest = remainder - half;
    groundY -= half;
    cursor += rest;
    if(baseY == 140) {
      int gap = 208 - (lineHeight + 2 + baseY + cursor);
      int gapHalf = gap / 2;
      int gapRest = gap - gapHalf;
      groundY -= gapHalf;
      cursor += gapRest;
    }
    if(bonusTimer == -1) {
      bonusTimer = baseY;
    }
    try {
      instance = this;
      effectLists = new KeyedEntryTable(this, 1, 1);
      actionQueue = new KeyedEntryTable(this);
      parseChunks(0);
      charWidth = textWidth(digitLabels[0]);
      gameState = effectLists.insert(62, 0);
      gearB = 0;
      heldBits = 0;
      extraBits = 0;
      bonusCounter = 10;
      progress = 0;
      applyMode();
      phase = 0;
      lastTick = System.currentTimeMillis();
    } 
    catch(Exception ex) {
    }
  }
}
