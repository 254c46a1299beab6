/*
 * Runs one level of a side-scrolling platform game on a 128x128 full-screen canvas, from loading
 * the level to its end screen. The constructor restores or resets progress in record store "b",
 * reads the level file into position arrays and a tile map, and cuts ARGB 4444 pixel buffers from
 * the sprite sheets. It then builds Animator objects for the player, items, platforms, monsters
 * and the bonus-life icon, and starts the game thread. run ticks about every 45 ms: it scrolls by
 * shifting every object and its stored path bounds, resolves tile and platform contact, moves
 * claws, falling platforms and monsters, tests collisions and repaints. Key events only set the
 * status, speed and direction fields that run reads, and paint draws from the same shared fields;
 * when the loop stops with impact set, run handles the best time kept in store "a" and starts the
 * next level, returns to the menu or shows the final screen.
 */
package selsavan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p> PlayCanvas.java </p>
 * <p> Game Canvas </p>
 */

public final class PlayCanvas extends FullCanvas implements Runnable {
    
    // Scrolling and map geometry
    private short backgroundX,backgroundY,backgroundWidth,backgroundHeight,tileRow,tileCol;
    
    // Pixel buffers
    private short[] tileOffsets,backgroundPixels,skyPixels,ImBkgPixels,itemsPixels;
    
    /**
     * viewRow is the map row drawn at the bottom edge and viewCol the column at the left edge.
     * drawBG covers ten rows upward and ten columns rightward from them, so run keeps viewRow in
     * 9..nrow-1 and viewCol in 0..ncol-10.
     */
    private byte viewRow,viewCol;
    
    // Tile type per tile image: 1 = solid floor, 2 = wall
    private byte tileTypes[]=
        {
        0,0,0,1,0,0,0,2,0,0,0,1,0,0,2,1,1,1,1,1,1,2,1,1,1,0,0,0,0,0,0,0,2,2,2,0
    };
    
    // Game Vars
    private byte lives;
    /**
     * Counts down from 10 as items are taken. At 0 the exit opens, and the count is reset to 10
     * when the exit is entered.
     */
    private byte itemsLeft;
    /**
     * One-based level number. It picks the resource "/"+level and indexes datalen and startPos
     * with level-1, so it must stay within 1..10.
     */
    private byte level;
    /**
     * Set to 1 once the bonus life is picked up. It is saved, so a restarted canvas keeps the icon
     * hidden.
     */
    private byte gotIt;
    /**
     * Level passed in at construction, 0 when none. A value above 0 makes a completed level return
     * to the menu instead of advancing.
     */
    private byte startAt;
    /**
     * One flag per item, 1 once taken. The flags are saved and restored, so items taken before a
     * restart stay gone.
     */
    private byte collected[]={0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Written into the save record and compared with the stored best time. run treats a value
     * above 3600000 as a lost life.
     */
    protected long playTime;
    
    private Display display=null;
    private GameMidlet midlet=null;
    /**
     * gameThread runs run. clockThread gets a ClockThread here and a TimerThread on resume, and
     * run starts it only when play begins.
     */
    private Thread gameThread=null,clockThread=null;
    
    private Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    // Sound
    private Sound itemSound,dieSound,exitSound,musicSound,lifeSound;
    
    // Name entry for a new record
    protected byte enteringName;
    /**
     * Flips between white and black on each paint of the name-entry screen, so "New Record!"
     * blinks.
     */
    private int blinkColor;
    /**
     * Rebuilt from the shown letters on every paint of the name-entry screen. run stores it with
     * the best time once entry ends.
     */
    private String initials = "AAA";
    /**
     * Letters already accepted, filled in order by the left soft key.
     */
    private char letters[] = {' ',' ',' '};
    
    /**
     * 1 while descending, -1 while rising and 0 on the ground. run derives diry from it each tick.
     */
    private byte jumpDir;
    /**
     * Any nonzero value ends run's main loop at its next check. Pausing, losing a life, entering
     * the exit and releaseAll all set it.
     */
    private byte stop;
    private byte pause;
    /**
     * Highlighted pause entry: 0 resume, 1 back to menu, 2 quit.
     */
    private byte menu;
    /**
     * Marks a deliberate switch away, so hideNotify does not quit the application.
     */
    private byte exiting;
    /**
     * 1 while the down key is held with the player idle. run then moves the view so the player can
     * see what lies below.
     */
    private byte climb;
    private byte gameOver;
    private byte dying;
    /**
     * Index into alphabet for the letter being edited, kept in 0..25 by the wrapping in
     * keyPressed.
     */
    private byte currentLetter;
    /**
     * One-based slot of the initial being edited. It reaches 4 when all three are accepted, which
     * also stops movement input in keyPressed.
     */
    private byte initialPos;
    private byte finished;
    /**
     * Chooses the background buffer in paint: 0 the sky, 1 the recoloured copy from spriteLoadBK,
     * used once the exit is open.
     */
    private byte imbackground;
    /**
     * 1 while the player stands on a platform rather than a tile. It suppresses the idle vertical
     * recentring and the empty-tile fall check.
     */
    private byte onPlatform;
    
    /**
     * Indexed by currentLetter. The name entry wraps at its 26 entries.
     */
    private char alphabet[]=
        {
        'A','B','C','D','E','F','G','H','I','J','K','L','M',
        'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
    
    // Size in bytes of each level file
    private short[]datalen =
        {1330,1414,1360,1210,1368,1471,1488,1140,1496,1584};
    
    // Player start position per level (x, y)
    private short[] startPos =
        {32,32,22,32,16,32,16,16,24,48,32,32,32,96,56,16,16,16,56,32};
    
    /**
     * Set when a monster touches the player. It hides the player sprite and blocks movement input.
     */
    private byte playerdestroyed;
    /**
     * Counts paints, not ticks, of the monster death animation. After 16 paints the life is lost
     * inside paint.
     */
    private byte deathTimer;
    /**
     * Alternates between image indexes 9 and 8 every second tick. It is 0 only until the first
     * switch.
     */
    private byte deathFrame;
    private byte deathFrameTimer;
    /**
     * 0 while the level title shows. run sets it to 1 after 41 ticks.
     */
    private byte start;
    /**
     * 1 while an end screen shows, level complete or game over. It blocks movement keys and keeps
     * run in its second loop.
     */
    private byte impact;
    /**
     * Title-screen tick counter.
     */
    private byte seq;
    /**
     * Ticks the end screen has shown before the record check and the next step run.
     */
    private byte endTimer;
    /**
     * 1 once every item is taken. The spinning exit is then drawn and tested, and the looping
     * music plays.
     */
    private byte exitOpen;
    /**
     * Alternates between image indexes 11 and 10 every fourth tick.
     */
    private byte flameFrame;
    private byte flameTimer;
    /**
     * Flips between 1 and -1 each tick. paint adds 2 + bob to the y of type 4 monsters, so they
     * bob between offsets 1 and 3.
     */
    private byte bob;
    
    // Level data
    private short[] lifeItems,items,platforms,platformTo,monsters,monsterTo,exitPositions;
    /**
     * lloop counts the claw platforms, which come first in platforms. loop to loop4 count the
     * consecutive monster groups that become types 4, 5, 6 and 7.
     */
    private byte lloop,loop,loop2,loop3,loop4;
    /**
     * Map size in tiles, read as signed bytes, so each is at most 127.
     */
    private byte ncol,nrow;
    /**
     * Indexed [row][col], with row 0 at the top and row nrow-1 at the bottom. Tile 0 is empty. Any
     * other value v uses image abs(v)-1 and type tileTypes[abs(v)-1], and a negative value is
     * drawn mirrored.
     */
    private byte[][] levelMap;
    
    /**
     * Bonus-life pickup, created from the first x, y pair of lifeItems.
     */
    private Animator lifeIcon;
    
    /**
     * Offset into the 171-wide item buffer, looked up through itemFrame. itemSize holds the
     * matching width and height, 16 x 15, at index frame*2.
     */
    private final short[] itemImageX = {2736};
    private final byte[] itemFrame = {0};
    private final byte[] itemSize = {16,15};
    /**
     * One per x, y pair of items, anchored at bottom centre.
     */
    private Animator item[];
    
    /**
     * Rotation values in degrees for DirectGraphics drawing. angleAt steps through them each tick
     * so the open exit spins.
     */
    private final short[] exitAngles = {0,270,180,90};
    /**
     * exitX is in screen space and shifts with horizontal scrolling. exitY is measured upward, so
     * it is drawn at 128-exitY-32 and changes with the opposite sign when the view scrolls
     * vertically.
     */
    private short exitX,exitY,angleAt;
    
    /**
     * Offsets and frame map for platform images. platformSize holds 32 x 10 for frame 0 and 16 x
     * 16 for frame 1.
     */
    private final short[] platformImageX = {5547,0};
    private final byte[] platformFrame = {0,1};
    private final byte[] platformSize = {32,10,16,16};
    /**
     * Maps a claw's animation frame 0..4 to a clawFrames index. Frames 0 to 2 fade the claw from
     * opaque through alpha 7 to alpha 0, and frames 2 to 4 fade it back.
     */
    private final byte[] clawFrame = {0,1,2,1,0};
    /**
     * Holds the cut claw only until the constructor has built the two recoloured copies from it.
     */
    private short[] clawPixels;
    /**
     * Index 0 is the original claw, 1 the copy with alpha nibble 7 and 2 the copy with alpha 0.
     */
    private short[][] clawFrames;
    private Animator platform[];
    
    /**
     * Offsets into the item buffer per monster image. Image indexes 8 and 9 are the death frames
     * and 10 and 11 the flame frames, and monsterSize holds each image's width and height at
     * index*2.
     */
    private final short[] monsterImageX = {7909,8111,7958,7830,3637,6685,3265,16,77,107,44,9600};
    private final byte[] monsterFrame = {0,1,2,3,4,5,6,7,8,9,10,11};
    private final byte[] monsterSize = {30,22,18,21,43,22,36,23,29,24,25,17,28,20,28,19,30,31,32,32,15,15,10,12};
    private Animator monster[];
    
    // Player Actions
    private short[] playerPixels;
    /**
     * Offsets into the 361-wide player buffer, indexed through frameMap of the current animation
     * frame.
     */
    private final short[] playerImageX = {3260,2918,784,459,133,532,210,3492,1367,2489};
    
    /**
     * dirx is 1 facing right and -1 facing left, and multiplies every horizontal step. diry is -1
     * rising, 1 falling and 0 still.
     */
    private byte dirx;
    private byte diry;
    /**
     * Pixels per tick; player.y moves opposite to playerY for the same vertical step.
     */
    private byte speedX;
    private byte speedY;
    /**
     * Sideways speed applied once a rise begins: 8 for the diagonal jump keys, 0 otherwise.
     */
    private byte jumpSpeed;
    /**
     * Player state: 0 idle, 1 walking, 2 stopping after the key is released, 3 rising, 4 falling.
     * statusTimer counts ticks in the state and stops at 3.
     */
    private byte status;
    private byte statusTimer;
    /**
     * 1 for a straight-up jump, which zeroes sideways speed once the fall starts.
     */
    private byte actionFlag;
    /**
     * jumpTimer counts rising ticks, and jumping is the count at which the rise turns into a fall.
     */
    private byte jumpTimer;
    private byte jumping;
    
    /**
     * Maps animation frame 0..11 to an image index for playerImageX and playerSize. Any frame
     * mapped to 1 zeroes speedX in run.
     */
    private final byte frameMap[]={0,1,6,7,8,9,7,1,2,3,4,5};
    private final byte playerSize[]={19,21,32,22,36,28,35,24,38,18,39,20,33,30,41,21,39,26,38,23};
    
    /**
     * World position: playerX from the map's left edge and playerY measured upward. player.x and
     * player.y are screen coordinates, with player.y = 128 - playerY at the start.
     */
    private short playerX,playerY;
    private Animator player;
    
    /**
     * load nonzero resumes from store "b"; level above 0 starts that one level alone.
     */
    protected PlayCanvas(Display display, GameMidlet midlet, int load, byte level) {
        
        this.display = display;
        this.midlet = midlet;
        
        // Defaults for a fresh start. loadGame below overwrites them, level included, when
        // resuming.
        lives = 3;
        itemsLeft = 10;
        startAt = level;
        gotIt = 0;
        initialPos = 1;
        bob = 1;
        this.level = 1;
        
        if(level > 0)
            this.level = level;
        
        // Makes sure store "b" has record 1 so loadGame can read it. On a fresh start the old
        // store is deleted and recordInit writes a new record holding these defaults.
        recordInit();
        if (load != 0)
            loadGame();
        else{
            deleteSave();
            recordInit();
        }
        
        // Must come after loadGame, because a resumed game replaces this.level. Level 3, for
        // example, reads "/3" with datalen[2] = 1360 bytes.
        loadMap("/"+this.level,datalen[this.level-1]);
        
        // Tiles are 16 px, so a 40-column map is 640 px wide.
        backgroundWidth = (short) (ncol << 4);
        backgroundHeight = (short) (nrow << 4);
        // The view starts at the bottom row of the map.
        viewRow = (byte) (nrow-1);
        tileOffsets = makeTileOffsets();
        
        try {
            
            // The short argument is the scanline width each buffer is indexed with, and every
            // drawPixels call on that buffer passes the same width. An IOException is swallowed
            // and leaves the remaining buffers null.
            backgroundPixels = getPixels(Image.createImage("/t"), (short)288);
            playerPixels = getPixels(Image.createImage("/b"), (short)361);
            skyPixels = getPixels(Image.createImage("/x"), (short)128);
            itemsPixels = getPixels(Image.createImage("/m"), (short)171);
            
        } catch (IOException ex) {  }
        
        // makeClaw reads the clawPixels field, so it must be filled first. It is dropped once the
        // three frames exist.
        clawPixels = loadClaw();
        
        clawFrames = new short[3][];
        clawFrames[0] = clawPixels;
        clawFrames[1] = makeClaw((short)7);
        clawFrames[2] = makeClaw((short)0);
        clawPixels = null;
        
        // Needs skyPixels, which is loaded above.
        spriteLoadBK();
        
        // A resumed game with every item taken reopens the exit straight away.
        if(itemsLeft <= 0){
            exitOpen=1;
            imbackground=1;
        }
        
        if (player == null) {
            
            // startPos holds one x, y pair per level. For level 2 that is indexes 2 and 3, giving
            // 22 and 32, and y is measured upward, hence 128 - playerY on screen.
            playerX = startPos[(this.level - 1) << 1];
            playerY = startPos[((this.level - 1) << 1) + 1];
            
            player = new Animator(playerX, (short) (128 - playerY), (short) 0,(byte)0);
            
            dirx = 1;
        }
        
        if (item == null) {
            
            // One item per x, y pair; run's collection loop reads the first ten. The size is set
            // before the box because the box is derived from it.
            item = new Animator[items.length/2];
            
            for (byte i = 0; i < items.length/2; i++) {
                
                item[i] = new Animator(items[i << 1], (short) (128 - items[(i << 1)+ 1]), (short) 0,(byte)1);
                updateSize(1,i);
                updateCollisionBox(1, i);
            }
        }
        
        if (platform == null) {
            
            platform = new Animator[platforms.length/2];
            
            // The first lloop pairs become claws (type 2) and the rest falling platforms (type 3).
            for (byte i = 0; i < platforms.length/2; i++) {
                int type=2;
                if (i >= lloop)
                    type=3;
                
                platform[i] = new Animator(platforms[i << 1], (short) (128 - platforms[(i << 1)+ 1]), (short) 0,(byte)type);
                
                // A claw moves sideways only when its start and target x differ, and it starts
                // rightward.
                if (platform[i].type == 2) {
                    if (platforms[i << 1] != platformTo[i << 1])
                        platform[i].dirX = 1;
                    if (platforms[(i << 1) + 1] != platformTo[i << 1] + 1)
                        platform[i].dirY = -1;
                    
                    // every second claw starts open
                    if (i % 2 == 0) {
                        // Even claws wait 6 counts before their first cycle and 9 afterwards. Odd
                        // claws begin open with phase 1 and a delay of 9, and phase decides at
                        // which end of its path a claw pauses for one cycle.
                        platform[i].delay = 6;
                    } else {
                        platform[i].open = 1;
                        platform[i].phase = 1;
                        platform[i].active = 1;
                        platform[i].delay = 9;
                    }
                }
                
                // Closed claws hold frame 0 and open ones frame 2. Falling platforms hold frame 1.
                if (i < lloop) {
                    if (platform[i].phase == 0)
                        platform[i].setAnimation((byte) 0, (byte) 0);
                    else
                        platform[i].setAnimation((byte) 2, (byte) 2);
                } else
                    platform[i].setAnimation((byte) 1, (byte) 1);
                
                updateSize(type,i);
                updateCollisionBox(type,i);
            }
        }
        
        if (monster == null) {
            
            monster = new Animator[monsters.length/2];
            
            // Monsters are grouped in file order: the first loop entries are type 4, the next
            // loop2 type 5 and the next loop3 type 6. Any left over become type 7 when loop4 is
            // nonzero, else type 0. With loop 2, loop2 1 and loop3 0, index 2 is type 5.
            for (byte i = 0; i < monsters.length/2; i++) {
                int type=0;
                if (loop != 0 && i < loop) {
                    type=4;
                } else if (loop2 != 0 && i < loop + loop2) {
                    type=5;
                } else if (loop3 != 0 && i < loop + loop2 + loop3) {
                    type=6;
                } else if (loop4 != 0) {
                    type=7;
                }
                monster[i] = new Animator(monsters[i << 1], (short) (128 - monsters[(i << 1)+ 1]), (short) 0,(byte)type);
                
                if (loop != 0 && i < loop)
                    monster[i].setAnimation((byte) 0, (byte) 0);
                else if (loop2 != 0 && i < loop + loop2)
                    monster[i].setAnimation((byte) 2, (byte) 3);
                else if (loop3 != 0 && i < loop + loop2 + loop3)
                    monster[i].setAnimation((byte) 4, (byte) 4);
                else if (loop4 != 0)
                    monster[i].setAnimation((byte) 5, (byte) 5);
                
                // Types 4 and 5 patrol only when start and target x differ. Type 4 starts flipped
                // at speed 3 and type 5 at speed 5, and type 7 starts moving down at speed 4.
                if (monster[i].type != 4 && monster[i].type != 5) {
                    if (monster[i].type == 7) {
                        monster[i].dirY = 1;
                        monster[i].speedY = 4;
                    }
                } else if (monsters[i << 1] != monsterTo[i << 1]) {
                    monster[i].dirX = 1;
                    if (monster[i].type == 4) {
                        monster[i].speedX = 3;
                        monster[i].direction = 8192;
                    } else if (monster[i].type == 5) {
                        monster[i].speedX = 5;
                    }
                }
                
                updateSize(type,i);
                updateCollisionBox(type,i);
                
            }
            // Created only inside this branch, which runs while monster is null.
            if (lifeIcon == null) {
                
                lifeIcon = new Animator(lifeItems[0], (short) (128 - lifeItems[1]), (short) 0,(byte)8);
            }
        }
        
        // pick one of three exit positions
        Random r = new Random();
        // exitPositions must hold at least three x, y pairs.
        byte exitIndex = (byte) (Math.abs(r.nextInt())%3);
        
        exitX=exitPositions[exitIndex << 1];
        exitY=exitPositions[(exitIndex <<1)+1];
        
        // Each Sound is built as a placeholder and then initialised with format 1, the tone format
        // of the Nokia Sound API.
        byte itemTone[] = {2,74,58,81,-47,-107,-51,-48,4,0,19,62,-53,-85,44,-61,76,34,-62,-84,48,-64,0,0};
        itemSound = new Sound(0, 200L);
        itemSound.init(itemTone, 1);
        
        byte lifeTone[] = {2,74,58,64,4,0,17,28,-62,-52,81,-88,-112,-95,24,23,-96,0,0};
        lifeSound = new Sound(0, 200L);
        lifeSound.init(lifeTone, 1);
        
        byte dieTone[] = {2,74,58,81,-47,-107,-51,-48,4,0,31,62,-59,-106,33,-126,22,33,82,16,-94,78,
                16,-125,16,88,5,-128,88,0,0,0};
        dieSound = new Sound(0, 200L);
        dieSound.init(dieTone, 1);
        
        byte exitTone[] = {2,74,58,64,4,0,31,28,-59,-109,-127,88,22,-127,88,19,-127,88,22,-127,-120,26,
                -95,-54,17,-95,58,0,0,0};
        exitSound = new Sound(0, 200L);
        exitSound.init(exitTone, 1);
        
        byte musicTone[] = {2,74,58,64,16,28,15,28,-59,-106,-127,2,22,-127,2,3,-127,11,64,-127,11,64,
                -127,0,96,-123,-96,64,-123,-96,64,-128,0,50,-48,32,66,-48,0,0};
        musicSound = new Sound(0, 200L);
        musicSound.init(musicTone, 1);
        
        // The game thread starts on the title screen. The clock thread is only created here, and
        // run starts it when play begins.
        gameThread = new Thread(this);
        gameThread.start();
        clockThread = new ClockThread(this);
        
        System.gc();
        
    }
    
    // Cuts the 32x13 claw sprite out of the item sheet
    private static short[] loadClaw() {
        Image clawImage, image = null;
        try {
            image = Image.createImage("/m");
        } catch (IOException ex) { }
        
        // 416 = 32 * 13 shorts.
        short[] clawPixels = new short[416];
        
        // The sheet is drawn on a blank image with fill colour 0 so its pixels can be read back
        // through DirectGraphics as ARGB 4444.
        clawImage=DirectUtils.createImage(image.getWidth(), image.getHeight(),0);
        
        Graphics clawGraphics = clawImage.getGraphics();
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(clawGraphics);
        
        dg.drawImage(image,0,0,Graphics.TOP|Graphics.LEFT,0);
        
        // Reads the 32 x 13 block at (75, 32) of the sheet with a scanline of 32. If "/m" fails to
        // load, image stays null and the getWidth call above throws.
        dg.getPixels(clawPixels, 0,32,75,32,32,13,4444);
        
        return clawPixels;
        
    }
    
    /**
     * Parses a level resource into the position arrays, the group counts, the map size and the
     * tile map.
     */
    private final void loadMap(String a ,short len) {
        
        InputStream iss = null;
        DataInputStream dis = null;
        
        try {
            
            iss = getClass().getResourceAsStream(a);
            
            // len must match the resource size from datalen, because the whole file is read before
            // parsing.
            byte[] buff = new byte[len];
            
            // readFully fails when the resource holds fewer than len bytes. The IOException is
            // swallowed before any field is assigned.
            new DataInputStream(iss).readFully(buff);
            
            iss.close();
            
            ByteArrayInputStream bai = new ByteArrayInputStream(buff);
            
            dis = new DataInputStream(bai);
            
            // File layout: seven arrays, each a signed count byte followed by that many shorts
            // (lifeItems, items, platforms, platformTo, monsters, monsterTo, exitPositions).
            // Then come the claw count, the four monster group counts, ncol, nrow, an ignored
            // short, and nrow * ncol tile bytes, row by row. Position arrays hold x, y pairs.
            byte i1 = dis.readByte();
            
            lifeItems = new short[i1] ;
            for(byte i=0;i<i1;i++) lifeItems[i]=dis.readShort();
            
            byte i2 =  dis.readByte();
            
            items = new short[i2];
            for(byte i=0;i<i2;i++) items[i]=dis.readShort();
            
            byte i3= dis.readByte();
            
            platforms = new short[i3];
            for(byte i=0;i<i3;i++) platforms[i]=dis.readShort();
            
            byte i4= dis.readByte();
            
            platformTo = new short[i4];
            for(byte i=0;i<i4;i++) platformTo[i]=dis.readShort();
            
            byte i5= dis.readByte();
            
            monsters = new short[i5];
            for(byte i=0;i<i5;i++) monsters[i]=dis.readShort();
            
            byte i6= dis.readByte();
            
            monsterTo = new short[i6];
            for(byte i=0;i<i6;i++) monsterTo[i]=dis.readShort();
            
            byte i7= dis.readByte();
            
            exitPositions = new short[i7];
            for(byte i=0;i<i7;i++) exitPositions[i]=dis.readShort();
            
            lloop = dis.readByte();
            loop = dis.readByte();
            loop2 = dis.readByte();
            loop3 = dis.readByte();
            loop4 = dis.readByte();
            
            ncol = dis.readByte();
            nrow = dis.readByte();
            
            dis.readShort();
            
            // Tiles are stored row by row from the top row, so a 40 x 12 map needs 480 bytes.
            levelMap = new byte[nrow][ncol];
            for (byte y = 0; y < nrow; y++) {
                for (byte x = 0; x < ncol; x++) {
                    levelMap[y][x] = dis.readByte();
                }
            }
            
        } catch (IOException ex) { }
    }
    
    /**
     * Reads the best time for this level from record number level of store "a", skipping its first
     * five bytes, and returns 1 only when playTime is strictly lower. A missing store or record
     * returns 0, so no name entry is offered. The records read here are written in run through
     * GameMidlet.encodeRecord.
     */
    private final byte isNewRecord(){
        try {
            
            RecordStore record_store2 = RecordStore.openRecordStore("a", false);
            byte[] bytes2 = new byte[28];
            record_store2.getRecord(level, bytes2, 0);
            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(bytes2));
            try {
                dis2.skipBytes(5);
                
                long nScore2 = dis2.readLong();
                if(playTime < nScore2) {
                    record_store2.closeRecordStore();
                    return 1;
                }
                
            } catch (IOException ex) { }
            
            record_store2.closeRecordStore();
            
            return 0;
            
        } catch (RecordStoreException ex) { return 0; }
    }
    
    /**
     * Opening without create throws when the store is absent. Any RecordStoreException then calls
     * saveGame(0), which creates the store and adds the current state as its first record.
     */
    private final void recordInit(){
        try {
            
            RecordStore rs = RecordStore.openRecordStore("b", false);
            rs.closeRecordStore();
            
        } catch (RecordStoreException ex) { saveGame(0); }
        
    }
    
    /**
     * d of 0 adds a record, which in a fresh store becomes record 1. Any other d overwrites record
     * 1, which must exist. Exceptions are swallowed, so a failed save leaves the previous record.
     */
    protected final void saveGame(int d){
        
        try {
            
            RecordStore record_store = RecordStore.openRecordStore("b",true);
            
            byte[] bytes = saveData(startAt,gotIt,level,lives,playTime,itemsLeft,collected);
            
            if(d==0)
                record_store.addRecord(bytes, 0, bytes.length);
            else
                record_store.setRecord(1, bytes, 0, bytes.length);
            
            record_store.closeRecordStore();
            
        } catch (RecordStoreException ex) { }
        
    }
    
    /**
     * Layout: startAt, gotIt, level and lives as bytes, playTime as a long, itemsLeft, then one
     * byte per collected entry. With 11 entries that is 4 + 8 + 1 + 11 = 24 bytes, within the 32
     * bytes loadGame reads.
     */
    private static byte[] saveData(byte startAt,byte gotIt,byte level,byte lives,long playTime,byte itemsLeft,byte collected[]) {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            
            dos.writeByte(startAt);
            dos.writeByte(gotIt);
            dos.writeByte(level);
            dos.writeByte(lives);
            dos.writeLong(playTime);
            dos.writeByte(itemsLeft);
            
            for(byte i=0;i<collected.length;i++) dos.writeByte(collected[i]);
            
        } catch (IOException ex) { }
        
        // An IOException is swallowed, and whatever was written so far is returned.
        return baos.toByteArray();
        
    }
    
    /**
     * Removes all saved progress. A missing store is ignored.
     */
    private static void deleteSave(){
        try {
            RecordStore.deleteRecordStore("b");
        } catch (RecordStoreException ex) { }
    }
    
    private final void loadGame(){
        
        try {
            
            // Record 1 is read into a zero-filled 32-byte buffer. After an exit, collected is a
            // 10-entry array and the record has 23 bytes, so a fresh canvas reads its 11th flag
            // from the zero padding.
            RecordStore record_store = RecordStore.openRecordStore("b", false);
            byte[] bytes = new byte[32];
            record_store.getRecord(1, bytes, 0);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            
            try {
                
                startAt = dis.readByte();
                gotIt = dis.readByte();
                level = dis.readByte();
                lives = dis.readByte();
                playTime = dis.readLong();
                itemsLeft = dis.readByte();
                
                // The field order must match saveData. Only as many flags as collected currently
                // holds are read back.
                for(byte i=0;i<collected.length;i++) collected[i] = dis.readByte();
                
            } catch (IOException ex) { }
            
            record_store.closeRecordStore();
            
        } catch (RecordStoreException ex) { }
        
    }
    
    /**
     * Copies an image into an ARGB 4444 short array of width * image height, with width as the row
     * stride. The image is first drawn on a blank image so DirectGraphics can read its pixels.
     */
    private static short[] getPixels(Image image, short width) {
        
        short[] p;
        p = new short[width * image.getHeight()];
        
        Image aImage;
        
        aImage=DirectUtils.createImage(image.getWidth(), image.getHeight(),0);
        Graphics aGraphics = aImage.getGraphics();
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(aGraphics);
        
        dg.drawImage(image,0,0,Graphics.TOP|Graphics.LEFT,0);
        dg.getPixels(p, 0,width,0,0,width,image.getHeight(),4444);
        
        return p;
        
    }
    
    // Returns 0 when the box lies on the 128x128 screen
    private static byte offScreen(short x,short y, short w, short h) {
        
        // The first test accepts a left edge within 0..128, and the second a box that starts left
        // of 0 but reaches it; the vertical test works the same way. With x = -5 and w = 10, 0 <=
        // 5 holds, so the box counts as visible, while x = 130 returns -1.
        if(   ((x >= 0)&&(x <= 128))
        || (0 >= x)&&(0 <= x + w))
            if(  ((y >= 0)&&(y <= 128))
            || (0 >= y)&&(0 <= y + h))
                return 0;
        
        return -1;
        
    }
    
    // Returns 0 when the two boxes overlap
    private static byte apart(short x1,short y1,short w1, short h1, short x2,short y2, short w2, short h2) {
        
        // With x1 = 52 and x2 = 50, 52 lies within 50..60, so the horizontal test passes, and the
        // vertical test then needs either top edge inside the other box's height. Callers pass the
        // object box first and the player box second.
        if(   ((x1 >= x2)&&(x1 <= x2+10))
        || (x2 >= x1)&&(x2 <= x1+w1))
            if(  ((y1 >= y2)&&(y1 <= y2+h2))
            || (y2 >= y1)&&(y2 <= y1+h1))
                return 0;
        return -1;
        
    }
    
    /**
     * Draws the tiles over the background, ten rows by ten columns, shifted by the scroll
     * remainders backgroundX and backgroundY.
     */
    private final void drawBG(Graphics graphics) {
        
        DirectGraphics dgraphics = DirectUtils.getDirectGraphics(graphics);
        
        short x2, y2;
        
        x2 = 0;
        // With the -16 offset, rows land from 128 + backgroundY up to -16 + backgroundY and
        // columns from -16 + backgroundX to 128 + backgroundX. A remainder of up to 15 px either
        // way therefore leaves no gap at any edge.
        y2 = (short) (128 + 16);
        
        int trans=0;
        
        byte row = viewRow;
        
        graphics.setClip(0,0,128,128);
        
        for(; y2>=0; y2-=16){
            
            byte col=viewCol;
            
            for(; x2<160; x2+=16){
                
                if(levelMap[row][col]!=0) {
                    // negative tile ids are drawn mirrored
                    if(levelMap[row][col]<0) trans=8192;
                    // Tile v uses tileOffsets[abs(v)-1] in the 288-wide tile buffer. 8192 is the
                    // DirectGraphics horizontal flip.
                    dgraphics.drawPixels(backgroundPixels,
                    true,
                    tileOffsets[Math.abs(levelMap[row][col]) - 1]
                    ,288,x2 + backgroundX - 16,y2 + backgroundY - 16,16,16,trans,4444);
                }
                // Reset per tile so a mirrored tile does not flip the next one.
                trans=0;
                col++;
                
            }
            
            row--;
            x2=0;
            
        }
        
    }
    
    /**
     * Ends run's main loop through stop, then drops the buffers, level data, sounds and sprites,
     * and clears midlet.playCanvas so the whole canvas can be collected. Callers follow it by
     * creating another canvas.
     */
    protected final void releaseAll(){
        
        stop=1;
        
        itemsPixels=null;
        ImBkgPixels=null;
        skyPixels=null;
        backgroundPixels=null;
        tileOffsets=null;
        playerPixels=null;
        clawFrames[2]=null;
        clawFrames[1]=null;
        clawFrames[0]=null;
        exitPositions=null;
        monsterTo=null;
        monsters=null;
        platformTo=null;
        platforms=null;
        items=null;
        lifeSound=null;
        musicSound=null;
        exitSound=null;
        dieSound=null;
        itemSound=null;
        collected=null;
        tileTypes=null;
        alphabet=null;
        letters=null;
        midlet.playCanvas=null;
        datalen=null;
        small=null;
        bold=null;
        clockThread=null;
        gameThread=null;
        levelMap=null;monster=null;platform=null;item=null;
        player=null;
        
        System.gc();
        
    }
    
    protected final void keyPressed(int i) {
        
        // Movement keys act only while play is live: no death animation, end screen or final
        // screen, and name entry not yet finished. Otherwise the player is forced idle.
        if(playerdestroyed==0&&start==1&&gameOver==0&&impact==0&&dying==0&&finished==0&&initialPos <4)
            movePlayer(i,(byte)0);
        else
            status=0;
        
        // name entry for a new record
        if(impact==1 && enteringName==1){
            
            // Key codes 50, 52, 54 and 56 are the 2, 4, 6 and 8 keys, and -1 to -4 are the Nokia
            // up, down, left and right arrows. 2, up, 6 and right advance the letter.
            if(i==50||i==-1||i==54||i==-4){
                
                // Wraps Z to A: 25 becomes 26 and then 0.
                if(currentLetter<26) currentLetter++;
                if(currentLetter==26) currentLetter=0;
                
            } else if(i==56||i==-2||i==52||i==-3){
                
                // Wraps A to Z: 0 becomes -1 and then 25. 8, down, 4 and left go back.
                if(currentLetter>=0) currentLetter--;
                if(currentLetter==-1) currentLetter=25;
                
            } else if(i==-6 && initialPos <4){
                
                // The left soft key (-6) accepts the letter. After the third letter enteringName
                // drops to 0 and run stores the record.
                letters[initialPos -1]=alphabet[currentLetter];
                
                initialPos ++;
                
                if(initialPos ==4) {
                    
                    enteringName=0;
                    
                }
                
            } else if(i==-7 && initialPos >1){
                
                // The right soft key steps back one slot and reselects its stored letter so it can
                // be changed.
                initialPos--;
                char letter=letters[initialPos -1];
                
                byte found=-1;
                for(byte i1=0;i1<26;i1++)if(letter==alphabet[i1]){ found=i1 ; break;}
                currentLetter=found;
            }
            
        }
        
        // On the final screen the left soft key, labelled OK, returns to the menu.
        if(finished==1 && i==-6){
            releaseAll();
            midlet.menuCanvas = new SelsavanCanvas(display, midlet);
        }
        
    }
    
    protected final void keyReleased(int i) {
        
        // Releases reach movePlayer with s = 2, which ends a walk or cuts a jump short.
        if(playerdestroyed==0&&start==1&&gameOver==0&&impact==0&&dying==0)
            movePlayer(i,(byte)2);
        else
            status=0;
    }
    
    /**
     * A press starts a walk from idle, and run switches to the walking animation and speed 8 two
     * ticks later. A release while walking moves to status 2, which run turns back to idle when
     * the animation reaches a standing image.
     */
    private final void walk(byte s){
        
        if (s == 0) {
            if (status == 0) {
                status = 1;
                statusTimer = 0;
                player.setAnimation ((byte) 1, (byte) 1);
            }
        } else if (s == 2 && status == 1) {
            status = 2;
            statusTimer = 0;
            player.setAnimation ((byte) 1, (byte) 1);
        }
    }
    
    private final void jump(byte s){
        
        // A press from the ground begins a rise with status 3 and jumpDir -1, with no sideways
        // speed until run applies jumpSpeed.
        if (s == 0) {
            if (status != 3&&status != 4) {
                speedX = 0;
                status = 3;
                statusTimer = 0;
                player.setAnimation ((byte) 1, (byte) 1);
                jumpDir=-1;
            }
        } else if (s == 2) {
            // Releasing after at least three ticks of rise, while jumpTimer has not passed
            // jumping, turns the jump into a fall at speed 8 at once. An earlier release only
            // lowers jumping to 3, so a quick tap gives a short jump.
            if (status == 3&&statusTimer>=3&&jumpTimer<=jumping) {
                status = 4;
                statusTimer = 0;
                speedX = 8;
                player.setAnimation ((byte) 9, (byte) 10);
                jumpTimer = 0;
                jumpDir=1;
                return;
            }
            jumping=3;
        }
    }
    
    /**
     * Replaces this canvas with a new one that resumes from record 1 of store "b", so callers save
     * lives, level and items first. Level 0 lets the saved level win.
     */
    private final void restartNow(){
        
        // The looping exit music of this canvas is stopped before the canvas is dropped.
        if(exitOpen==1) musicSound.stop();
        releaseAll();
        System.gc();
        
        midlet.playCanvas = new PlayCanvas(display, midlet, 1,(byte)0);
        display.setCurrent(midlet.playCanvas);
        
    }
    
    public final void hideNotify() {
        // Losing the screen quits the application unless an exit is already under way. While
        // initials are being entered no switch is under way, so the application quits, and
        // playTime is cleared before saving.
        if (exiting == 0 || enteringName == 1) {
            if(enteringName==1){
                playTime=0;
                saveGame(1);
            }
            midlet.exitApp();
        }
    }
    
    /**
     * Draws one of five screens in priority order: level title, final screen, end of level or game
     * over, pause menu, then play.
     */
    public final void paint(Graphics g) {
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        g.setFont(small);
        
        if (start == 0) {
            
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            
            g.setColor(0xFCFDA5);
            g.drawString("Level "+level, 64, 64, g.TOP|g.HCENTER);
            
            // Keeps the player idle while the title shows, matching keyPressed's start check.
            status=0;
            return;
            
        }
        
        if (finished == 1) {
            
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            
            g.setColor(0xFAD31F);
            g.drawString("OK", 3, 117, g.TOP|g.LEFT);
            
            g.setColor(0xFFFFFF);
            g.setFont(bold);
            g.setColor(0xFFFF00);
            g.drawString("Congratulations!", 64, 10, g.TOP|g.HCENTER);
            
            g.setColor(0xFFFFFF);
            g.setFont(small);
            g.drawString("Thank you for playing", 64, 30, g.TOP|g.HCENTER);
            g.drawString("Selsavan Adventure.", 64, 42, g.TOP|g.HCENTER);
            g.drawString("Please visit our", 64, 66, g.TOP|g.HCENTER);
            g.drawString("website for more", 64, 78, g.TOP|g.HCENTER);
            g.drawString("exciting games.", 64, 90, g.TOP|g.HCENTER);
            
            g.setColor(0xDD0000);
            g.drawString("www.games.example.", 64, 102, g.TOP|g.HCENTER);
            return;
            
        }
        
        if (impact == 1 && finished == 0) {
            
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            
            g.setColor(0xFCFDA5);
            
            if (gameOver == 0 && finished == 0) {
                
                g.drawString("Level "+level+" Complete", 64, 54, g.TOP|g.HCENTER);
                g.drawString("Time "+GameMidlet.formatTime(playTime, (byte)0), 64, 66, g.TOP|g.HCENTER);
                
                // Slots before the edited one come from letters, the edited slot shows
                // alphabet[currentLetter], and later slots are blank.
                if (enteringName == 1) {
                    
                    // blink the record notice
                    if (blinkColor == 0) blinkColor = 0xFFFFFF;
                    else blinkColor = 0;
                    
                    g.setColor(blinkColor);
                    g.drawString("New Record!", 64,78, g.TOP|g.HCENTER);
                    
                    g.setColor(0xFCFDA5);
                    
                    // "Clear" is greyed on the first slot, where the right soft key does nothing.
                    // The left label reads OK on the last slot and Next before it.
                    g.setColor(0x4A4A4A);
                    if (initialPos >1) g.setColor(0xFAD31F);
                    
                    g.drawString("Clear", 125, 117, g.TOP|g.RIGHT);
                    
                    g.setColor(0xFAD31F);
                    if(initialPos==3) g.drawString("OK", 3, 117, g.TOP|g.LEFT);
                    else g.drawString("Next", 3, 117, g.TOP|g.LEFT);
                    
                    g.setColor(0xffffff);
                    
                    char yCharX = ' ' ,yCharY=' ',yCharZ=' ';
                    
                    if(initialPos ==1){
                        
                        yCharX = alphabet[currentLetter];
                        
                    } else if (initialPos ==2){
                        
                        yCharY = alphabet[currentLetter];
                        yCharX = letters[0];
                        
                    } else if (initialPos ==3){
                        
                        yCharZ = alphabet[currentLetter];
                        yCharY = letters[1];
                        yCharX = letters[0];
                        
                    }
                    
                    char p[]={yCharX,yCharY,yCharZ};
                    
                    int widths [] = new int [3];
                    for (byte i = 0; i < 3; i++) {
                        widths[i]=small.charWidth(p[i]);
                    }
                    
                    g.setColor(0xffffff);
                    
                    // initials is refreshed from the shown slots on each paint. run writes it once
                    // enteringName drops to 0.
                    initials=new String(p);
                    
                    g.drawString(new String(p), 54, 90, g.TOP|g.LEFT);
                    g.setColor(0xFAD31F);
                    // The underline starts after the widths of the letters before the edited slot.
                    // Slot 3, for example, starts at 54 plus the widths of the first two.
                    int pos=0;
                    
                    if(initialPos ==2) pos=widths[0];
                    else if(initialPos ==3) pos=widths[0]+widths[1];
                    
                    // underline the letter being edited
                    g.fillRect(54+pos, 100, widths[initialPos -1], 1);
                    
                }
                
            } else {
                
                g.setColor(0xDD0000);
                g.drawString("Game Over", 64, 64, g.TOP|g.HCENTER);
                
            }
            
            status = 0;
            return;
            
        }
        
        if (pause == 1) {
            
            g.setColor(0x798DF4);
            g.fillRect(21, 50, 86, 29);
            
            g.setColor(0xF3F479);
            // The highlight bar moves 9 px per entry, so menu 2 covers y 69 to 78.
            g.fillRect(21, 51+menu*9, 86, 10);
            
            g.setColor(0xFFFFFF);
            g.drawRect(21, 50, 86, 29);
            
            g.setColor(0x000000);
            g.drawString("Resume", 65, 52, g.TOP|g.HCENTER);
            g.drawString("Back to Menu", 65, 61, g.TOP|g.HCENTER);
            g.drawString("Quit Game", 65, 70, g.TOP|g.HCENTER);
            return;
            
        }
        
        // The play screen is drawn back to front: background, tiles, life icon, items, platforms,
        // monsters, exit, player, then the status line. Sprites are anchored at bottom centre,
        // drawn from x - width/2 and y - height.
        if(stop==0){
            if(imbackground==0) dg.drawPixels(skyPixels,true,0,128,0,0,128,128,0,4444);
            else dg.drawPixels(ImBkgPixels,true,0,128,0,0,128,128,0,4444);
            
            drawBG(g);
            
            // The life icon is a fixed 10 x 10 image at offset 8208, drawn only until it is picked
            // up.
            if (offScreen((short) (lifeIcon.x - 5), (short) (lifeIcon.y - 10), (short) 10, (short) 10) == 0&&lifeIcon.hit==0&&gotIt==0)
                dg.drawPixels(itemsPixels,true,8208,171,lifeIcon.x - 5,lifeIcon.y - 10,10,10,0,4444);
            
            for (byte i = 0; i < items.length/2; i++) {
                
                if (offScreen((short) (item[i].x - item[i].width/2), (short) (item[i].y - item[i].height), (short) item[i].width, (short) item[i].height) == 0&&item[i].hit==0&&collected[i]==0){
                    
                    // Items are drawn until collected, and collected also hides the ones taken
                    // before a restart.
                    dg.drawPixels(itemsPixels,true,itemImageX[itemFrame[item[i].frame]],171,item[i].x - item[i].width/2, item[i].y - item[i].height, item[i].width, item[i].height,0,4444);
                }
            }
            
            for (byte i = 0; i < platforms.length/2; i++) {
                
                if (offScreen((short) (platform[i].x - platform[i].width/2 ), (short) (platform[i].y - platform[i].height), (short) platform[i].width, (short) platform[i].height) == 0) {
                    // Falling platforms are hidden while skip is 1, which makes them blink, and
                    // are drawn lower by fallTimer pixels and shifted by shake. Claws draw the
                    // first 10 rows of their current faded frame, 16 px either side of x.
                    if (platform[i].hit==0&&platform[i].type==3&&platform[i].skip==0)
                        dg.drawPixels(itemsPixels,true,platformImageX[platformFrame[platform[i].frame]],171,platform[i].x - platform[i].width/2, platform[i].y - platform[i].height + platform[i].shake + platform[i].fallTimer,platform[i].width,platform[i].height,0,4444);
                    else if(platform[i].hit==0&&platform[i].type==2)
                        dg.drawPixels(clawFrames[clawFrame[platform[i].frame]],true,0,32,platform[i].x - 16, platform[i].y - 10,32,10,0,4444);
                    
                }
            }
            
            for (byte i = 0; i < monsters.length/2; i++) {
                
                if (offScreen((short) (monster[i].x - monster[i].width/2), (short) (monster[i].y - monster[i].height), (short) monster[i].width, (short) monster[i].height) == 0) {
                    
                    if (monster[i].hit == 0) {
                        
                        // Type 4 monsters are drawn lower by 2 + bob pixels.
                        if(monster[i].type == 4)
                            dg.drawPixels(itemsPixels,true,monsterImageX[monsterFrame[monster[i].frame]],171,monster[i].x - monster[i].width/2, monster[i].y + 2 + bob - monster[i].height,monster[i].width,monster[i].height,monster[i].direction,4444);
                        else
                            dg.drawPixels(itemsPixels,true,monsterImageX[monsterFrame[monster[i].frame]],171,monster[i].x - monster[i].width/2, monster[i].y - monster[i].height,monster[i].width,monster[i].height,monster[i].direction,4444);
                        
                        // Type 6 monsters carry a flame image, 10 or 11, placed to the left of the
                        // body. Frame 10 is also raised by 10 px.
                        if(monster[i].type == 6) {
                            if (flameFrame == 10)
                                dg.drawPixels(itemsPixels,true,monsterImageX[monsterFrame[flameFrame]],171,monster[i].x - monster[i].width/2-10, monster[i].y - monster[i].height-10,monsterSize[flameFrame << 1],monsterSize[(flameFrame << 1) + 1],monster[i].direction,4444);
                            else
                                dg.drawPixels(itemsPixels,true,monsterImageX[monsterFrame[flameFrame]],171,monster[i].x - monster[i].width/2-5, monster[i].y - monster[i].height,monsterSize[flameFrame << 1],monsterSize[(flameFrame << 1) + 1],monster[i].direction,4444);
                        }
                        
                    }
                    
                    // A struck monster shows the death frames for 16 paints, with deathTimer
                    // running 0..15. The life is then lost here in paint: the state is saved, and
                    // either a new canvas resumes the level or the game-over screen follows.
                    if(monster[i].struck==1) {
                        
                        if (deathTimer++ <= 15){
                            
                            dg.drawPixels(itemsPixels,true,monsterImageX[monsterFrame[deathFrame]],171,monster[i].x - monster[i].width/2, monster[i].y - monster[i].height,monsterSize[deathFrame << 1],monsterSize[(deathFrame << 1) + 1],0,4444);
                            status=0;
                        }
                        
                        else {
                            dieSound=null;
                            stop=1;
                            lives--;
                            saveGame(1);
                            
                            // break leaves the monster loop because this canvas has just been
                            // released.
                            if(lives>0) { restartNow(); break;}
                            gameOver = 1;
                            impact = 1;
                            
                            repaint();
                            serviceRepaints();
                            
                        }
                        
                    }
                }
            }
            
            // Checked again because losing a life above sets stop.
            if (stop == 0) {
                
                // The exit is a 32 x 32 image at offset 139, centred on exitX and drawn at the
                // current rotation.
                if(exitOpen==1)
                    dg.drawPixels(itemsPixels,true,139,171,exitX-16,128-exitY-32,32,32,exitAngles[angleAt],4444);
                
                if(playerdestroyed==0){
                    
                    dg.drawPixels(playerPixels,true,playerImageX[frameMap[player.frame]],361,player.x - player.width/2, player.y - player.height,player.width, player.height,player.direction,4444);
                    
                    // An extra 11 x 5 image is drawn beside the player on frame 0: on the left
                    // when direction is 0 and on the right when mirrored.
                    if(player.direction==0&&player.frame==0) dg.drawPixels(playerPixels,true,9025,361,player.x - player.width/2-10, player.y - 5,11, 5,player.direction,4444);
                    if(player.direction==8192&&player.frame==0) dg.drawPixels(playerPixels,true,9025,361,player.x + player.width/2, player.y - 5,11, 5,player.direction,4444);
                    
                }
                
                // The lives and items counters show only until the exit opens. The count is padded
                // to two digits, so 7 shows as "07".
                if(itemsLeft>0) {
                    dg.drawPixels(itemsPixels,true,8208,171,2,2,10,10,0,4444);
                    g.drawString("x"+new Byte(lives).toString(), 14, 3, g.TOP|g.LEFT);
                    dg.drawPixels(itemsPixels,true,6498,171,100,2,10,10,0,4444);
                    String count=new Byte(itemsLeft).toString();
                    if(itemsLeft<10) {
                        count="0"+count;
                    }
                    
                    g.drawString(count, 112, 3, g.TOP|g.LEFT);
                }
                // Once the exit is open, the time is drawn in white.
                if(itemsLeft<=0) g.setColor(0xffffff);
                dg.drawPixels(itemsPixels,true,9918,171,42,2,10,10,0,4444);
                g.drawString(GameMidlet.formatTime(playTime, (byte)1),54,3,g.TOP|g.LEFT);
                
            }
            
        }
    }
    
    /**
     * Worked example for the alpha swap below: with dx = 7, 0xF123 becomes 0x7123, while dx = 0
     * makes every pixel fully transparent. Zero pixels are left as 0.
     */
    private final short[] makeClaw(short dx){
        short len=(short)clawPixels.length;
        short pix[]=new short[len];
        
        // recolour the claw by replacing the alpha nibble
        for(short i=0;i<len;i++) {
            short pixel=clawPixels[i];
            if (pixel!=0)  pix[i]=(short) (dx<<12|(pixel&0xf00)|(pixel&0xf0)|(pixel&0xf));
        }
        
        return pix;
    }
    
    // Builds the alternate background by mapping each sky colour to its replacement
    private final void spriteLoadBK(){
        
        int temp[]={-5904897,-26215,-1092,-7143475,-7560449,-3114243,-1,-3280385,-16076871,-14759814,
        -2771017,-5925770,-11155795,-8419479,-4281518};
        
        int temp2[]={-11665304,-11665304,-11665304,-11665304,-11665304,-11665304,-10467408,-4888597,-16226451,-16761567,
        -9609120,-11252672,-12550761,-11180208,-9137859};
        
        short temp1[]=convertColor(temp);
        short temp3[]=convertColor(temp2);
        
        // Each sky pixel equal to an entry of the first converted table takes the entry at the
        // same index of the second. Any other pixel stays 0, which is fully transparent in ARGB
        // 4444, so both tables must keep the same length.
        ImBkgPixels=new short[skyPixels.length];
        for(short s=0;s<skyPixels.length;s++){
            for(short s1=0;s1<temp1.length;s1++){
                if(skyPixels[s]==temp1[s1]) ImBkgPixels[s]=temp3[s1];
            }
        }
        
    }
    
    // Converts ARGB 8888 colours to ARGB 4444
    private static short[] convertColor(int r1[]){
        short r2[]= new short[r1.length];
        
        for(int i=0;i<r1.length;i++){
            // Keeps the high nibble of each channel, so 0xFF336699 becomes 0xF369. The alpha term
            // sign-extends when shifted, but the cast to short drops the extra bits.
            r2[i]= (short) (
            ((r1[i]&0xf0000000)>>16)|
            (short)((r1[i]&0xf00000)>>12)|
            (short)((r1[i]&0xf000)>>8)|
            (short)((r1[i]&0xf0)>>4)
            );
            
        }
        
        return r2;
        
    }
    
    // Offset of each 16x16 tile in the tile sheet (two rows of tiles)
    private final short[] makeTileOffsets(){
        short s=0;
        short[] offsets=new short[tileTypes.length];
        for(byte b1=0;b1<2;b1++){
            for(byte b2=0;b2<tileTypes.length/2;b2++){
                // The sheet is 288 px wide with 18 tiles per row, so row 1 begins 16 scanlines
                // down at 16 * 288 = 4608. Tile index 19, the second tile of row 1, sits at 4608 +
                // 16 = 4624.
                offsets[s]=(short)(b1*4608+(b2<<4));
                s++;
            }
        }
        return offsets;
    }
    
    // Finds the map tile at the player's position plus the given offsets
    private final void findTile(int offsetX, int offsetY) {
        
        // tileCol and tileRow stay 0 when nothing matches, and callers index levelMap with them.
        // Column col ends at 16 * col, so playerX = 40 with offsetX 8 facing right seeks 48 and
        // stops at column 3.
        short edgeX = 0;
        short edgeY = 128;
        
        tileCol = 0;
        tileRow = 0;
        
        for (byte col = 1; col <= (byte) (ncol - 2); col++) {
            
            edgeX += 16;
            
            if (edgeX >= playerX + offsetX*dirx){
                tileCol=col;
                break;
            }
        }
        
        // Rows are tested from nrow-2 upward, with row nrow-2 at edge 112 and each higher row 16
        // less. With playerY = 32 and offsetY 1 the target is 95, and the first edge at or below
        // it is 80, giving row nrow-4.
        for (byte row = (byte) (nrow - 2); row >= 1; row--) {
            
            edgeY -= 16;
            
            if (edgeY <= 128 - (playerY + offsetY)){
                tileRow=row;
                return;
            }
            
        }
        
    }
    
    /**
     * While playing, maps keys to walk and jump and records facing, with s 0 on press and 2 on
     * release. While paused, it drives the menu on presses only.
     */
    private final void movePlayer(int i,byte s){
        
        if(pause==0){
            
            // Walking starts only when already facing that way, and facing cannot change in the
            // air.
            if(i==54||i==-4){
                
                if(player.direction==0) walk(s);
                if (status != 3&&status != 4){
                    player.direction=0;
                    dirx=1;
                }
                
            } else if(i==52||i==-3){
                
                if(player.direction==8192) walk(s);
                if (status != 3&&status != 4) {
                    player.direction=8192;
                    dirx=-1;
                }
                // Called again after the turn, so a left press while facing right both turns and
                // starts walking.
                if(player.direction==8192) walk(s);
                
            } else if(i==50||i==-1){
                
                // A straight jump that rises for up to 8 ticks.
                if (status != 3&&status != 4) {
                    jumping=8;
                    actionFlag=1;
                }
                jump(s);
                
            } else if(i==56||i==-2){
                
                // Press sets climb and release clears it, but only while idle.
                if (status == 0) {
                    climb=0;
                    if (s == 0) climb=1;
                }
                
            } else if(i==49){
                
                // jump to the left
                if (status != 3&&status != 4) {
                    // Diagonal jumps rise for up to 6 ticks and carry speed 8 sideways.
                    jumping=6;
                    player.direction=8192;
                    dirx=-1;
                    jumpSpeed=8;
                }
                jump(s);
                
            } else if(i==51){
                
                // jump to the right
                if (status != 3&&status != 4) {
                    jumping=6;
                    player.direction=0;
                    dirx=1;
                    jumpSpeed=8;
                }
                jump(s);
            }
            
            // Either soft key pauses: stop ends run's loop and its thread, and the looping exit
            // music stops.
            if ((i==-6||i==-7) && s == 0 && pause==0) {
                
                pause = 1;
                stop=1;
                if(exitOpen==1) musicSound.stop();
                repaint(0,0,128,128);
                return;
                
            }
            
        } else if( s == 0 ){
            
            // Soft keys and 5 select the highlighted entry. 8 or down and 2 or up move the
            // highlight, wrapping between 0 and 2.
            if(i !=-6 && i !=-7 && i != 53){
                
                if (i == -2||i ==56 ) {
                    
                    if (menu < 2)
                        menu++;
                    else
                        menu = 0;
                    
                    repaint();
                    return;
                    
                }
                
                if (i == -1||i ==50 ) {
                    
                    if (menu > 0)
                        menu--;
                    else
                        menu = 2;
                    
                    repaint(0,0,128,128);
                }
                
            } else {
                
                // Resume needs a new game thread because run returned when stop was set. A new
                // TimerThread is started alongside it.
                if (menu == 0) {
                    stop = 0;
                    pause = 0;
                    
                    gameThread=new Thread(this);
                    gameThread.start();
                    
                    clockThread= new TimerThread(this);
                    clockThread.start();
                    
                    if(exitOpen==1) musicSound.play(0);
                    
                    repaint(0,0,128,128);
                    return ;
                    
                }
                
                // Back to menu saves progress first so the level can be resumed later.
                if (menu == 1) {
                    exiting = 1;
                    stop = 1;
                    saveGame(1);
                    
                    releaseAll();
                    
                    midlet.menuCanvas = new SelsavanCanvas(display, midlet);
                    
                    return;
                    
                }
                
                // Quit leaves without saving here.
                if (menu == 2) {
                    exiting = 1;
                    stop = 1;
                    
                    midlet.exitApp();
                    
                    return;
                    
                }
            }
        }
        
    }
    
    /**
     * The first loop runs one tick per pass until stop is set, and the second then handles the end
     * screen while impact is set. A pause leaves both loops and ends the thread, and resume starts
     * a new one.
     */
    public final void run() {
        
        while (stop == 0) {
            
            if (start == 0) {
                
                // show the level title for a while before play starts
                if (seq++ >= 40) {
                    
                    // Play starts after 41 ticks, and this is the only place the clock thread
                    // built in the constructor is started.
                    start = 1;
                    if(exitOpen==1) musicSound.play(0);
                    clockThread.start();
                }
            } else {
                
                if (exitOpen==1) {
                    
                    // Steps the exit's rotation each tick.
                    angleAt = (byte) ((angleAt + 1) % 4);
                    
                    // Entering the exit resets the items, the collected flags and the life flag
                    // for the next level and saves them. It then ends the main loop with impact
                    // set so the second loop takes over.
                    if (apart((short) (exitX - 16),
                    (short) (128 - exitY-32),
                    (short) 32, (short) 32,
                    (short) (player.x - 5), (short) (player.y - player.height/2 - 10),
                    (short) 10, (short) 20) == 0) {
                        
                        exitSound.play(1);
                        exitSound=null;
                        
                        collected=new byte[]{0,0,0,0,0,0,0,0,0,0};
                        
                        exitOpen=0;
                        itemsLeft=10;
                        gotIt=0;
                        
                        exiting=1;
                        impact=1;
                        stop=1;
                        saveGame(1);
                    }
                }
                
                // The life icon can be taken once per level, and gotIt survives restarts through
                // the save.
                if (apart((short) (lifeIcon.x - 5), (short) (lifeIcon.y - 10), (short) 10, (short) 10, (short) (player.x - 5), (short) (player.y - player.height/2), (short) 10, (short) 1) == 0
                        && lifeIcon.hit == 0 && gotIt == 0) {
                    
                    lives++;
                    gotIt = 1;
                    lifeIcon.hit = 1;
                    lifeSound.play(1);
                }
                
                // (8 + 1) % 2 + 8 = 9 and (9 + 1) % 2 + 8 = 8, so the death image alternates every
                // second tick. The flame image alternates between 11 and 10 the same way every
                // fourth tick.
                if (deathFrameTimer++ >= 1) {
                    
                    deathFrame = (byte) ((deathFrame + 1)%2 + 8);
                    deathFrameTimer = 0;
                    
                }
                
                if (flameTimer++ >= 3) {
                    
                    flameFrame = (byte) ((flameFrame + 1)%2 + 10);
                    flameTimer = 0;
                    
                }
                
                bob=(byte)-bob;
                
                // Looks at the tile at foot height 8 px to the right or 7 px to the left. A wall
                // or solid tile there stops sideways movement.
                if (dirx == 1) {
                    
                    findTile(8, 1);
                    
                } else {findTile(7, 1);}
                
                if (levelMap[tileRow][tileCol] != 0&&tileTypes[Math.abs(levelMap[tileRow][tileCol]) - 1] == 2) speedX = 0;
                
                if (status == 4) {
                    
                    if (dirx == 1) {
                        
                        findTile( 8, 1);
                        
                    } else {findTile( 7, 1);}
                    
                    if (levelMap[tileRow][tileCol] != 0&&tileTypes[Math.abs(levelMap[tileRow][tileCol]) - 1] == 1) speedX = 0;
                    
                } else if (levelMap[tileRow][tileCol] != 0&&tileTypes[Math.abs(levelMap[tileRow][tileCol]) - 1] == 1) speedX = 0;
                
                // The player may not go within 16 px of the map's left edge or 48 px of its right
                // edge.
                if ((playerX <= 16&&dirx == -1)||(playerX >= backgroundWidth - 48&&dirx == 1)) {speedX = 0;}
                
                // While idle, the view recentres. Facing right with the sprite past x 32, the
                // sprite and playerX move back 8 px while the world scrolls 8 px the same way, and
                // the later playerX += speedX * dirx adds the 8 back, leaving the world position
                // unchanged. Facing left does the same toward x 96.
                if ((player.x > 32 && dirx == 1) && status == 0) {
                    
                    if (viewCol < ncol - 10){
                        speedX = 8;
                    }
                    
                    player.x -= speedX * dirx;
                    playerX -= speedX * dirx;
                    
                }
                
                if ((player.x < 96 && dirx == -1) && status == 0) {
                    
                    if (viewCol > 0 && dirx == -1){
                        speedX = 8;
                    }
                    player.x -= speedX * dirx;
                    playerX -= speedX * dirx;
                    
                }
                
                // While the view can scroll, the world moves instead of the player. Every object
                // shifts by -speedX*dirx, along with the stored x bounds of claws and of types 4,
                // 5 and 7, so their paths stay in screen space. Past 16 px the remainder resets
                // and viewCol steps one tile, clamped to 0..ncol-10.
                if ((viewCol < ncol - 10 && dirx == 1 && playerX >= 32)||(viewCol > 0 && dirx == -1 && playerX <= backgroundWidth - 64))
                {
                    
                    backgroundX -= speedX * dirx;
                    exitX -= speedX * dirx;
                    lifeIcon.x -= speedX * dirx;
                    
                    for (byte i = 0; i < items.length/2; i++) {
                        item[i].x -= speedX * dirx;
                    }
                    
                    for (byte i = 0; i < platforms.length/2; i++) {
                        
                        platform[i].x -= speedX * dirx;
                        
                        if (platform[i].type==2){
                            
                            platforms[i <<1] -= speedX * dirx;
                            platformTo[i <<1] -= speedX * dirx;
                        }
                    }
                    
                    for (byte i = 0; i < monsters.length/2; i++) {
                        
                        monster[i].x -= speedX * dirx;
                        
                        if(monster[i].type==4||monster[i].type==5){
                            
                            monsters[i <<1] -= speedX * dirx;
                            monsterTo[i <<1] -= speedX * dirx;
                        } else if (monster[i].type == 7) {
                            monsters[i << 1] -= speedX * dirx;
                        }
                    }
                    
                    if ( backgroundX <= -16 || backgroundX >= 16) {
                        
                        backgroundX = 0;
                        viewCol += dirx;
                        if (viewCol >= ncol - 10) viewCol = (byte)(ncol - 10);
                        if (viewCol <= 0 )   viewCol = 0;
                    }
                    
                } else if ((viewCol == 0 && dirx == -1 && backgroundX < 0)||(viewCol == ncol - 10 && dirx == 1 && backgroundX > 0)) {
                    backgroundX -= speedX * dirx;
                    exitX -= speedX * dirx;
                    lifeIcon.x -= speedX * dirx;
                    for (byte i = 0; i < items.length/2; i++) {
                        item[i].x -= speedX * dirx;
                        
                    }
                    for (byte i = 0; i < platforms.length/2; i++) {
                        platform[i].x -= speedX * dirx;
                        
                        if (platform[i].type==2){
                            
                            platforms[i <<1] -= speedX * dirx;
                            platformTo[i <<1] -= speedX * dirx;
                            
                        }
                        
                    }
                    
                    for (byte i = 0; i < monsters.length/2; i++) {
                        
                        monster[i].x -= speedX * dirx;
                        if(monster[i].type==4||monster[i].type==5){
                            
                            monsters[i <<1] -= speedX * dirx;
                            monsterTo[i <<1] -= speedX * dirx;
                            
                        } else if (monster[i].type == 7)  {
                            
                            monsters[i << 1] -= speedX * dirx;
                        }
                        
                    }
                    
                } else {
                    
                    // Otherwise the sprite itself moves. In the idle recentring case this undoes
                    // the earlier 8 px shift.
                    player.x += speedX * dirx;
                    
                }
                
                // Vertical recentring works the same way. Idle above y 96, the sprite moves down 8
                // px per tick with the world. With climb set and the sprite lower than y 32, both
                // move up, revealing rows below. playerY changes here and back again later,
                // leaving the world position unchanged.
                if (player.y < 96 && status == 0 && climb==0&&onPlatform==0)
                {
                    
                    speedY = 8;
                    diry=-1;
                    
                    player.y -= speedY * diry;
                    playerY += speedY * diry;
                    
                } else if (player.y > 32 && status == 0 && climb==1&&onPlatform==0) {
                    
                    speedY = 8;
                    diry=1;
                    
                    player.y -= speedY * diry;
                    playerY += speedY * diry;
                    
                }
                
                // Mirrors the horizontal scroll. exitY and the stored y bounds are measured
                // upward, so they change with the opposite sign, and viewRow is clamped to
                // 9..nrow-1.
                if ((viewRow > 9 && diry == -1 && playerY >= 32)||(viewRow < nrow - 1 && diry == 1 && playerY <= backgroundHeight - 64))
                {
                    
                    backgroundY -= speedY * diry;
                    exitY += speedY * diry;
                    lifeIcon.y -= speedY * diry;
                    
                    for (byte i = 0; i < items.length/2; i++) {
                        item[i].y -= speedY * diry;
                    }
                    
                    for (byte i = 0; i < platforms.length/2; i++) {
                        
                        platform[i].y -= speedY * diry;
                        
                        // Falling platforms shift their stored y too; only claws also have a
                        // target y to shift.
                        if (platform[i].type==2||platform[i].type==3){
                            platforms[(i <<1) + 1] += speedY * diry;
                            if(platform[i].type!=3) platformTo[(i <<1) + 1] += speedY * diry;
                        }
                    }
                    for (byte i = 0; i < monsters.length/2; i++) {
                        
                        monster[i].y -= speedY * diry;
                        
                        if(monster[i].type==4||monster[i].type==5){
                            
                            monsters[(i <<1) + 1] += speedY * diry;
                            monsterTo[(i <<1) + 1] += speedY * diry;
                            
                        } else if (monster[i].type == 7) {
                            
                            monsters[(i << 1) + 1] += speedY * diry;
                            
                        }
                        
                    }
                    
                    if ( backgroundY >= 16 || backgroundY <= -16) {
                        
                        backgroundY = 0;
                        viewRow += diry;
                        if (viewRow <= 9 )   viewRow = 9;
                        if (viewRow >= nrow - 1 ) viewRow = (byte) (nrow - 1);
                    }
                    
                } else if ((viewRow == nrow - 1 && diry == 1 && backgroundY > 0)||(viewRow == 9 && diry == -1 && backgroundY < 0)) {
                    backgroundY -= speedY * diry;
                    exitY += speedY * diry;
                    lifeIcon.y -= speedY * diry;
                    
                    for (byte i = 0; i < items.length/2; i++) {
                        item[i].y -= speedY * diry;
                    }
                    for (byte i = 0; i < platforms.length/2; i++) {
                        platform[i].y -= speedY * diry;
                        
                        if (platform[i].type==2||platform[i].type==2){
                            
                            platforms[(i <<1) + 1] += speedY * diry;
                            
                            if(platform[i].type!=3) platformTo[(i <<1) + 1] += speedY * diry;
                        }
                        
                    }
                    
                    for (byte i = 0; i < monsters.length/2; i++) {
                        
                        monster[i].y -= speedY * diry;
                        
                        if(monster[i].type==4||monster[i].type==5){
                            
                            monsters[(i <<1) + 1] += speedY * diry;
                            monsterTo[(i <<1) + 1] += speedY * diry;
                            
                        } else if (monster[i].type == 7) {
                            
                            monsters[(i << 1) + 1] += speedY * diry;
                            
                        }
                        
                    }
                    
                } else {
                    // Otherwise the sprite itself moves vertically.
                    player.y += speedY * diry;
                }
                
                // Exactly 10 items are checked. Every level must therefore define at least 10
                // item pairs, and collected must have at least 10 entries.
                for (byte i = 0; i < 10; i++) {
                    
                    item[i].advanceFrame ();
                    
                    if (apart((short) (item[i].x - item[i].width/2 + item[i].boxX), (short) (item[i].y - item[i].height + item[i].boxY), (short) item[i].boxWidth, (short) item[i].boxHeight, (short) (player.x - 5), (short) (player.y - player.height/2 - 10), (short) 10, (short) 20) == 0
                            && item[i].hit == 0 && collected[i] == 0) {
                        
                        itemSound.play(1);
                        item[i].hit = 1;
                        // collected keeps the item hidden after a restart. itemsLeft is read
                        // before the decrement, so the exit opens as the count goes from 1 to 0.
                        collected[i]=1;
                        
                        // last item collected: open the exit
                        if (itemsLeft-- <=1){
                            // Loop count 0 plays the music without end in the Nokia Sound API,
                            // which is why pausing and restarting stop it.
                            musicSound.play(0);
                            exitOpen=1;
                            imbackground=1;
                        }
                    }
                }
                
                // Claws update every second tick. A waiting claw counts to its delay, then runs
                // frames 0 to 2, fading out. At frame 2 it jumps 64 px along its path and holds
                // frame 2 while open. After four more updates it runs frames 2 to 4, fading back
                // in, and holds frame 4 until its next wait ends.
                for (byte i = 0; i < platforms.length/2; i++) {
                    
                    if (platform[i].type == 2) {
                        if (platform[i].tick++ >= 1) {
                            
                            platform[i].advanceFrame ();
                            
                            if (platform[i].open == 0) {
                                
                                if (platform[i].counter++ >= platform[i].delay) {
                                    platform[i].active = 1;
                                    
                                    platform[i].setAnimation ((byte) 0, (byte) 2);
                                    
                                    platform[i].counter = 0;
                                    if (platform[i].delay==6) platform[i].delay = 9;
                                }
                            } else if (platform[i].open == 1 && platform[i].counter++ >= 3) {
                                
                                platform[i].active = 0;
                                platform[i].setAnimation ((byte) 2, (byte) 4);
                                
                                platform[i].counter = 0;
                                
                            }
                            
                            if (platform[i].active == 1&&platform[i].frame == 2&&platform[i].open == 0) {
                                if (platform[i].skip == 0 ) {
                                    
                                    // Sideways travel flips dirX at each end of the path. At one
                                    // end, chosen by phase, skip is set, so the next cycle leaves
                                    // the claw where it is and only clears skip.
                                    if (platforms[i << 1] != platformTo[i << 1] && (platform[i].x >= platforms[i << 1] && platform[i].dirX == -1 || platform[i].x <= platformTo[i << 1] && platform[i].dirX == 1)) {
                                        
                                        platform[i].x += 64*platform[i].dirX;
                                        
                                        if (platform[i].x <= platforms[i << 1] && platform[i].dirX == -1) {
                                            
                                            platform[i].dirX = 1;
                                            
                                            if (platform[i].phase==1) platform[i].skip = 1;
                                            
                                        }else if (platform[i].x >= platformTo[i << 1] && platform[i].dirX == 1) {
                                            
                                            platform[i].dirX = -1;
                                            
                                            if (platform[i].phase==0) platform[i].skip = 1;
                                            
                                        }
                                        
                                    }
                                    
                                    if (platforms[(i << 1) + 1] != platformTo[i << 1]+1) {
                                        
                                        platform[i].speedY=64;
                                        
                                        if (platform[i].y < 128 - platforms[(i << 1) + 1]||platform[i].y > 128 - platformTo[(i << 1) + 1]) {
                                            
                                            platform[i].y += 64*platform[i].dirY;
                                            
                                            if (platform[i].y >= 128 - platforms[(i << 1) + 1] && platform[i].dirY == 1) {
                                                
                                                platform[i].dirY = -1;
                                                
                                                if (platform[i].phase==1) platform[i].skip = 1;
                                                
                                            }else if (platform[i].y <= 128 - platformTo[(i << 1) + 1] && platform[i].dirY == -1) {
                                                
                                                platform[i].dirY = 1;
                                                
                                                if (platform[i].phase==0) platform[i].skip = 1;
                                                
                                            }
                                        }
                                    }
                                }else {
                                    
                                    platform[i].skip = 0;
                                    
                                }
                                
                                platform[i].open = 1;
                                platform[i].triggered = 1;
                                platform[i].setAnimation ((byte) 2, (byte) 2);
                                
                            } else if (platform[i].active == 0 && platform[i].frame == 4) {
                                platform[i].open = 0;
                                platform[i].setAnimation ((byte) 4, (byte) 4);
                                platform[i].triggered = 0;
                            }
                            
                            platform[i].tick = 0;
                            
                        }
                        
                    } else if (platform[i].touched != 0&&platform[i].triggered == 0) {
                        
                        // shake a while, then start falling
                        if (platform[i].tick++ >= 5) {
                            // From a fresh state, with active and counter at 0, the sixth tick
                            // after a touch starts the shaking and the twelfth starts the fall.
                            // counter must climb to 2 over two 6-tick periods.
                            platform[i].active = 1;
                            if (platform[i].counter++ == 2) {
                                platform[i].active = 0;
                            }
                            platform[i].tick = 0;
                            
                        }
                        
                        if (platform[i].active == 1) {
                            if (platform[i].counter < 2) {
                                if (platform[i].shake == 0) {
                                    platform[i].shake = 1;
                                } else if (platform[i].shake == 1) {
                                    platform[i].shake = -1;
                                } else if (platform[i].shake == -1) {
                                    
                                    platform[i].shake = 1;
                                    
                                }
                                
                            } else {
                                
                                platform[i].speedY = 3;
                                platform[i].shake = 0;
                                platform[i].dirY = 1;
                                platform[i].triggered = 1;
                                platform[i].counter = 0;
                                platform[i].fallTimer = 0;
                            }
                        }
                    } else {
                        
                        // blink before the fallen platform returns
                        if (platform[i].fallTimer > 30) {
                            
                            if (platform[i].skip == 0) {
                                platform[i].skip = 1;
                            } else {
                                platform[i].skip = 0;
                            }
                            
                        }
                        
                        // After about 50 ticks of falling, the platform's flags and fallTimer are
                        // cleared so it can be landed on and triggered again. From tick 31 on,
                        // skip toggles each tick.
                        if (platform[i].triggered == 1 && platform[i].fallTimer++ >= 50) {
                            platform[i].speedY = 0;
                            platform[i].dirY = 0;
                            platform[i].triggered = 0;
                            platform[i].touched = 0;
                            platform[i].occupied = 0;
                            platform[i].fallTimer = 0;
                        }
                    }
                    
                }
                
                for (byte i = 0; i < monsters.length/2; i++) {
                    // Type 5 advances its animation only on tick 2 of its 4-tick cycle.
                    if (monster[i].type != 5 || monster[i].tick == 2) {
                        monster[i].advanceFrame();
                    }
                    // Because && binds tighter than ||, the struck test applies only to type 5.
                    // Every 4 ticks a patroller counts its wait: type 4 waits 10 counts at each
                    // end and type 5 one count. It then steps 2 or 4 px toward the bound, and at a
                    // bound it stops, resets the wait, reverses and flips its image.
                    if (monster[i].type==4 || monster[i].type == 5 && monster[i].struck==0) {
                        
                        if (monster[i].tick++ >= 3) {
                            if (monster[i].type == 5 && monster[i].waitCounter == 0) {
                                monster[i].setAnimation ((byte)2, (byte)3);
                            }
                            monster[i].waitCounter++;
                            int wait=10;
                            
                            if(monster[i].type==5) wait=1;
                            
                            if (monster[i].waitCounter >= wait) {
                                if (monster[i].type == 4) {
                                    
                                    monster[i].speedX = 2;
                                    
                                } else if (monster[i].type == 5) {
                                    monster[i].speedX = 4;
                                    
                                }
                                
                                if ((monster[i].x > monsters[i << 1] && monster[i].dirX == -1)||(monster[i].x < monsterTo[i << 1] && monster[i].dirX == 1)) {
                                    
                                    monster[i].x += monster[i].speedX*monster[i].dirX;
                                    if (monster[i].x <= monsters[i << 1] && monster[i].dirX == -1) {
                                        
                                        monster[i].speedX = 0;
                                        monster[i].waitCounter = 0;
                                        
                                        if (monster[i].type==5) monster[i].setAnimation ((byte)1, (byte)1);
                                        
                                        monster[i].dirX = 1;
                                        monster[i].direction = 8192;
                                    }else if (monster[i].x >= monsterTo[i << 1] && monster[i].dirX == 1) {
                                        
                                        monster[i].speedX = 0;
                                        monster[i].waitCounter = 0;
                                        
                                        if (monster[i].type==5) monster[i].setAnimation ((byte)1, (byte)1);
                                        
                                        monster[i].dirX = -1;
                                        monster[i].direction = 0;
                                    }
                                }
                                
                            }
                            
                            monster[i].tick = 0;
                            
                        }
                        
                    }
                    
                    // These two types change frames while moving, so their size and box are
                    // refreshed every tick.
                    if (monster[i].type == 5 || monster[i].type == 7) {
                        
                        updateSize(monster[i].type,i);
                        updateCollisionBox(monster[i].type, i);
                    }
                    
                    if (monster [i].type == 7) {
                        
                        // face the player
                        if (monster[i].x >= player.x) {
                            
                            monster[i].direction = 0;
                            
                        } else {
                            
                            monster[i].direction = 8192;
                            
                        }
                        
                        // After 60 ticks of hovering, a type 7 monster moves 4 px per tick between
                        // its base height and 30 px above it. Reaching the base while going down
                        // resets the hover count.
                        monster[i].hoverCounter++;
                        
                        if (monster[i].hoverCounter < 60) {
                            monster[i].setAnimation ((byte)5, (byte)5);
                        }
                        
                        if (monster[i].hoverCounter >= 60) {
                            monster[i].speedY = 4;
                            
                            if (monster[i].y < 128 - monsters[(i << 1) + 1]||monster[i].y > 128 - monsters[(i << 1) + 1] - 30) {
                                
                                monster[i].y += monster[i].speedY*monster[i].dirY;
                                if (monster[i].dirY==1) {monster[i].setAnimation ((byte)7, (byte)7);} else { monster[i].setAnimation ((byte)6, (byte)6); }
                                
                                if (monster[i].y >= 128 - monsters[(i << 1) + 1] && monster[i].dirY == 1) {
                                    
                                    monster[i].speedY = 0;
                                    monster[i].hoverCounter = 0;
                                    monster[i].dirY = -1;
                                    
                                }else if (monster[i].y <= 128 - monsters[(i << 1) + 1] - 30 && monster[i].dirY == -1) {
                                    
                                    monster[i].dirY = 1;
                                    
                                }
                            }
                        }
                        
                    }
                    
                    // Touching a monster marks it struck; paint then plays the death frames and
                    // takes the life. The die sound plays once and is dropped.
                    if (apart((short) (monster[i].x - monster[i].width/2 + monster[i].boxX), (short) (monster[i].y - monster[i].height + monster[i].boxY), (short) monster[i].boxWidth, (short) monster[i].boxHeight, (short) (player.x - 5), (short) (player.y - player.height/2 - 10), (short) 10, (short) 20) == 0
                            && monster[i].hit == 0) {
                        
                        monster[i].hit = 1;
                        playerdestroyed = 1;
                        monster[i].struck = 1;
                        dieSound.play(1);
                        dieSound = null;
                        dying = 1;
                        exiting = 1;
                    }
                    
                }
                
                // fell out of the map or ran out of time
                if (playerY <= -player.height || playTime>3600000L){
                    
                    dieSound.play(1);
                    dieSound=null;
                    lives--;
                    saveGame(1);
                    exiting=1;
                    dying=1;
                    stop=1;
                    if (lives > 0) {
                        restartNow();
                        break;
                    }
                    
                }
                
                if(lives<=0) {gameOver=1; impact=1;}
                
                // The world position follows the final speeds, cancelling the recentring
                // adjustments made above.
                playerX += speedX*dirx;
                playerY -= speedY*diry;
                
                // While falling, the player lands on a solid tile only when playerY is a multiple
                // of 16; falling 8 px a tick from 40 reaches 32 and can land there. Otherwise a
                // platform whose 1 px top box meets the player's feet, and that is neither
                // occupied nor falling, catches the player and is marked touched, which starts its
                // shake.
                if (jumpDir == 1) {
                    
                    diry = 1;
                    if (dirx == 1) findTile(1, 0);
                    else findTile(0, 0);
                    
                    // landed on solid ground
                    if (levelMap[tileRow][tileCol] != 0 && tileTypes[Math.abs(levelMap[tileRow][tileCol]) - 1] == 1 && playerY % 16 == 0) {
                        status = 0;
                        for (byte i = 0; i < platforms.length/2; i++) {
                            platform[i].occupied = 0;
                            onPlatform = 0;
                        }
                    }
                    
                    for (byte i = 0; i < platforms.length/2; i++) {
                        if (apart((short) (platform[i].x - platform[i].width/2 + platform[i].boxX), (short) (platform[i].y - platform[i].height + platform[i].boxY), (short) platform[i].boxWidth, (short) platform[i].boxHeight, (short) (player.x - 5), (short) (player.y - 1), (short) 10, (short) 1) == 0
                                && platform[i].occupied == 0 && platform[i].triggered == 0) {
                            status = 0;
                            platform[i].occupied = 1;
                            onPlatform = 1;
                            platform[i].touched = 1;
                            break;
                        }
                    }
                    
                } else if (jumpDir == -1) {
                    
                    diry = -1;
                    
                } else {
                    
                    // On the ground, an empty tile underfoot starts a fall at 8 px per tick unless
                    // the player stands on a platform.
                    diry = 0;
                    if (dirx == 1) findTile(1, 0);
                    else findTile(0, 0);
                    
                    // nothing underneath: start falling
                    if (levelMap[tileRow][tileCol] == 0 && onPlatform == 0) {
                        speedY = 8;
                        diry = 1;
                        status = 4;
                        statusTimer = 0;
                        jumpDir = 1;
                    }
                    
                    // On a platform, occupancy is recomputed each tick. If no platform still meets
                    // the feet, the player falls.
                    byte touching = 0;
                    if (onPlatform == 1) {
                        for (byte i = 0; i < platforms.length/2; i++) {
                            if (apart((short) (platform[i].x - platform[i].width/2 + platform[i].boxX), (short) (platform[i].y - platform[i].height + platform[i].boxY), (short) platform[i].boxWidth, (short) platform[i].boxHeight, (short) (player.x - 5), (short) (player.y - 1), (short) 10, (short) 1) != 0
                                    && platform[i].triggered == 0) {
                                platform[i].occupied = 0;
                            }
                            if (apart((short) (platform[i].x - platform[i].width/2 + platform[i].boxX), (short) (platform[i].y - platform[i].height + platform[i].boxY), (short) platform[i].boxWidth, (short) platform[i].boxHeight, (short) (player.x - 5), (short) (player.y - 1), (short) 10, (short) 1) == 0
                                    && platform[i].triggered == 0) {
                                touching++;
                                platform[i].occupied = 1;
                                platform[i].touched = 1;
                            }
                        }
                        if (touching == 0) {
                            speedY = 8;
                            diry = 1;
                            status = 4;
                            statusTimer = 0;
                            jumpDir = 1;
                            onPlatform = 0;
                        }
                    }
                }
                
                player.advanceFrame();
                
                // statusTimer stops at 3, so the checks for 2 below fire once per state.
                if (statusTimer != 3) {
                    statusTimer++;
                }
                
                if (frameMap [player.frame] == 1) {
                    speedX = 0;
                }
                
                // Idle clears all motion and the jump settings.
                if (status == 0) {
                    jumpDir=0;
                    actionFlag=0;
                    speedY = 0;
                    jumpSpeed=0;
                    speedX = 0;
                    player.setAnimation ((byte)0, (byte)0);
                } else if (status == 1) {
                    
                    // Walking speed starts on the second tick of the state.
                    if (statusTimer == 2) {
                        
                        player.setAnimation ((byte)2, (byte)6);
                        speedX = 8;
                        
                    }
                } else if (status == 2) {
                    
                    if (statusTimer == 2 && frameMap [player.frame] == 1) {
                        status = 0;
                    }
                    
                } else if (status == 3) {
                    // On the second rising tick the jump image is shown, speedX becomes jumpSpeed
                    // and speedY 8. The rise turns into a fall when jumpTimer reaches jumping, for
                    // example after 8 ticks for the up key.
                    jumpTimer++;
                    
                    if (statusTimer == 2) {
                        
                        player.setAnimation ((byte)8, (byte)8);
                        speedX = jumpSpeed;
                        speedY = 8;
                    }
                    
                    if(jumpTimer == jumping){
                        player.setAnimation ((byte)9, (byte)9);
                        speedX = 8;
                        status = 4;
                        jumpTimer = 0;
                        statusTimer = 0;
                        jumpDir=1;
                    }
                    
                    for (byte i = 0; i < platforms.length/2; i++) {
                        platform[i].occupied = 0;
                        onPlatform=0;
                    }
                    
                } else if (status == 4 && statusTimer == 2) {
                    
                    // On the second falling tick the fall image is shown, a straight jump loses
                    // its sideways speed, and platform occupancy is cleared.
                    player.setAnimation ((byte)11, (byte) 11);
                    if(actionFlag==1) speedX=0;
                    for (byte i = 0; i < platforms.length/2; i++) {
                        platform[i].occupied = 0;
                        onPlatform=0;
                    }
                    
                }
                
                // Player size and box follow the current frame.
                updateSize(0,(byte)-1);
                updateCollisionBox(0, (byte)-1);
                
            }
            
            // Each tick takes 45 ms of sleep plus drawing time, and the title screen is repainted
            // by this same loop.
            repaint(0,0,128,128);
            serviceRepaints();
            
            try {
                Thread.sleep (45L);
                
            } catch (Exception ex) { }
        }
        
        // Shows the end-of-level or game-over screen for 41 ticks. Then the music stops, and a
        // time faster than the stored best starts name entry.
        while (impact == 1) {
            
            if (endTimer++ >= 40) {
                
                musicSound.stop();
                musicSound = null;
                
                if (gameOver == 0 && isNewRecord()!=0) {
                    
                    // keyPressed fills letters and sets enteringName to 0 after the third letter.
                    // This loop repaints until then and writes initials and playTime to record
                    // number level of store "a".
                    enteringName = 1;
                    
                    // wait for the name entry, then store the record
                    do {
                        
                        repaint(0,0,128,128);
                        serviceRepaints();
                        
                        try {
                            Thread.sleep (45L);
                            
                        } catch (Exception ex) { }
                        
                        if (enteringName == 0) {
                            
                            byte[] bytes2 = GameMidlet.encodeRecord(initials, playTime);
                            
                            try {
                                
                                RecordStore record_store = RecordStore.openRecordStore("a", false);
                                record_store.setRecord(level, bytes2, 0, bytes2.length);
                                record_store.closeRecordStore();
                                
                            } catch (RecordStoreException ex) { }
                            
                        }
                        
                    } while (enteringName == 1);
                }
                
                // Leaves the end loop after this pass.
                impact = 0;
                playTime = 0L;
                
                // Game over and single-level play both delete the save and go to the menu.
                // Otherwise levels 1 to 9 advance through a saved, resumed canvas, and level 10
                // shows the final screen.
                if(gameOver!=0){
                    
                    exiting=1;
                    stop=1;
                    releaseAll();
                    
                    deleteSave();
                    midlet.menuCanvas = new SelsavanCanvas(display, midlet);
                    
                } else if(startAt>0){
                    
                    exiting=1;
                    stop=1;
                    releaseAll();
                    
                    deleteSave();
                    midlet.menuCanvas = new SelsavanCanvas(display, midlet);
                    
                } else if(level<10){
                    level++;
                    saveGame(1);
                    restartNow();
                } else if(level==10) {
                    // The repaint below draws the final screen, and keyPressed then waits for OK.
                    finished=1;
                    deleteSave();
                }
                
            }
            
            repaint(0,0,128,128);
            serviceRepaints();
            
            try {
                Thread.sleep (45L);
                
            } catch (Exception ex) { }
        }
        
    }
    
    /**
     * m picks the kind (0 player, 1 item, 2 claw, 3 falling platform, 4 and up monster) and n the
     * index, -1 for the player. Sizes come from the size table at image index * 2: player frame 2
     * maps to image 6, giving 33 x 30 from playerSize[12] and [13].
     */
    private final void updateSize(int m, byte n) {
        
        if (n == -1) {
            
            if (m == 0) {
                
                player.width = playerSize[(frameMap[player.frame] << 1)];
                player.height = playerSize[(frameMap[player.frame] << 1) + 1];
                
            }
            
        } else {
            
            if (m == 1) {
                
                item[n].width = itemSize[(itemFrame[item[n].frame] << 1)];
                item[n].height = itemSize[(itemFrame[item[n].frame] << 1) + 1];
                
            } else if (m == 2) {
                
                platform[n].width = 32;
                platform[n].height = 10;
                
            } else if (m == 3) {
                
                platform[n].width = platformSize[(platformFrame[platform[n].frame] << 1)];
                platform[n].height = platformSize[(platformFrame[platform[n].frame] << 1) + 1];
                
            } else if (m >= 4) {
                
                monster[n].width = monsterSize[(monsterFrame[monster[n].frame] << 1)];
                monster[n].height = monsterSize[(monsterFrame[monster[n].frame] << 1) + 1];
                
            }
        }
        
    }
    
    /**
     * Items are inset 4 px on each side, so a 16 x 15 item gets an 8 x 7 box at (4, 4). Monsters
     * are inset 10 px at left and top and 4 px at right and bottom, so 30 x 22 gives 16 x 8 at
     * (10, 10). Platforms test only a 1 px strip along their top, and the player's box is its full
     * image.
     */
    private final void updateCollisionBox(int m, byte n) {
        
        if (n == -1) {
            
            if (m == 0) {
                
                player.boxWidth = player.width;
                player.boxHeight = player.height;
                player.boxX = 0;
                
            }
            
        } else {
            
            if (m == 1) {
                
                item[n].boxWidth = (byte) (item[n].width - 8);
                item[n].boxHeight = (byte) (item[n].height - 8);
                item[n].boxX = 4;
                item[n].boxY = 4;
                
            } else if (m == 2 || m == 3) {
                
                platform[n].boxWidth = platform[n].width;
                platform[n].boxHeight = 1;
                
            } else if (m >= 4) {
                
                monster[n].boxWidth = (byte) (monster[n].width - 14);
                monster[n].boxHeight = (byte) (monster[n].height - 14);
                monster[n].boxX = 10;
                monster[n].boxY = 10;
                
            }
        }
        
    }
    
    /**
     * Read-only access to stop and pause for other classes in the package.
     */
    static byte getStop(PlayCanvas canvas) {
        return canvas.stop;
    }
    
    static byte getPause(PlayCanvas canvas) {
        return canvas.pause;
    }
    
}
