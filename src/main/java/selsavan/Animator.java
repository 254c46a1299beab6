package selsavan;

public final class Animator{
  protected short originX;
  protected short originY;
  protected short phase;
  protected byte frame;
  private byte frameEnd;
  private byte frameStart;
  protected byte speed;
  protected byte tileSize;
  protected byte tileCount;
  protected byte tileRow;
  protected byte tileColumn;
  protected byte loopCount;
  protected byte paletteIndex;
  protected byte blinkTimer;
  protected byte blinkState;
  protected byte jumpStep;
  protected byte jumpHeight;
  protected byte fallSpeed;
  protected byte landedFlag;
  protected byte hitFlag;
  protected byte spriteWidth;
  protected byte spriteHeight;
  protected byte spriteOffset;
  protected byte spriteLayer;
  protected byte spriteAlpha;
  protected byte spriteFlipX;
  protected byte spriteFlipY;
  protected byte animSpeedX;
  protected byte animSpeedY;
  protected byte animDelay;
  protected byte animCounter;
  protected byte animTarget;
  protected byte animLimit;
  
  protected Animator(short x,short y,short frameWidth,byte frameHeight){
    phase=(short)0;
    originX=x;
    originY=y;
    speed=frameHeight;
  }
  
  /**
   * The comparison uses the value before the increment, so frames run from start through end
   * inclusive. A range of 2..4 gives 2,3,4,2.
   */
  final void advanceFrame(){
    if(frame++>=frameEnd) 
      frame=frameStart;
  }
  
  /**
   * If end is below start, frame stays at start on every advance.
   */
  final void setFrameRange(byte start,byte end){
    frame=start;
    frameStart=start;
    frameEnd=end;
  }
}
