/*
 * Holds one animated part's state, which is written through numeric property ids, and draws it
 * with SpriteDraw at an offset from a parent position, with optional mirroring and rotation;
 * getBounds builds its rectangle from TextureBank data.
 */
package zallavel.dk.progressivemedia.animation;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.FixedMath;

public final class Sprite
{
  /**
   * Converts the part's short x and y offsets into draw units, together with the caller's scale.
   */
  public static float unitScale = 0.023437498F;
  private short spriteId;
  private short x;
  private short y;
  private int scaleBase;
  private int scaleX;
  private int scaleY;
  private float opacity;
  private boolean flipped;
  private boolean visible;
  private short alpha;

  public Sprite()
  {
    reset();
  }

  /**
   * Does nothing while the part is hidden. When shouldFlip is set, x is negated, the flipped flag
   * is inverted and the opacity field becomes 1 minus itself. Any nonzero rotation is added to
   * that value and also rotates the offset about the given position.
   */
  public final void draw(float positionX, float positionY, boolean shouldFlip, float rotation, float alpha, float scaleX, float scaleY)
  {
    if (this.visible) {
      float offsetX = (shouldFlip ? -this.x : this.x) * scaleX * unitScale;
      float offsetY = this.y * scaleY * unitScale;
      float opacity = shouldFlip ? 1.0F - this.opacity : this.opacity;
      float finalX;
      float finalY;
      if (rotation != 0.0F) {
        float sinR = MathUtil.sinFraction(rotation);
        float cosR = MathUtil.cosFraction(rotation);
        opacity += rotation;

        finalY = offsetX * sinR + positionY + offsetY * cosR;
        finalX = offsetX * cosR + positionX - offsetY * sinR;
      }
      else {
        finalX = positionX + offsetX;
        finalY = positionY + offsetY;
      }
      // The scale fields are fixed point with 4096 as 1.0, so scaleX 2048 with a caller scale of 1
      // draws at 0.5. The alpha byte is mapped from 0..255 to 0..1 and multiplied by the caller's
      // alpha.
      SpriteDraw.drawSpriteFull(this.spriteId, finalX, finalY, shouldFlip ? !this.flipped : this.flipped, opacity, alpha * (this.alpha / 255.0F), scaleX * this.scaleX / 4096.0F, scaleY * this.scaleY / 4096.0F);
    }
  }

  public final void setProperty(int property, short value)
  {
    switch (property) {
    case 0:
      this.spriteId = value;
      break;
    case 1:
      this.x = value;
      break;
    case 2:
      this.y = value;
      break;
    case 3:
      // The mask reads the short as unsigned, so -1 becomes 65535. Property 3 sets both axes,
      // while 9 and 10 each set one axis; property 7 and unknown ids are ignored.
      this.scaleBase = (value & 0xFFFF);
      this.scaleX = this.scaleBase;
      this.scaleY = this.scaleBase;
      break;
    case 4:
      this.opacity = (value / 14400.0F);
      break;
    case 5:
      this.flipped = (value == 1 ? true : false);
      break;
    case 6:
      this.visible = (value == 1 ? true : false);
      break;
    case 8:
      this.alpha = value;
      break;
    case 9:
      this.scaleX = (value & 0xFFFF);
      break;
    case 10:
      this.scaleY = (value & 0xFFFF);
      break;
    default:
      break;
    }
  }

  public final int[] getBounds()
  {
    int w = TextureBank.getWidth(this.spriteId);
    int h = TextureBank.getHeight(this.spriteId);

    int rX = 65536;
    int rY = 65536;

    // The offset goes through FixedMath.fixedMul and a 15-bit shift, and then the texture's source
    // offset is subtracted, which gives {left, top, width, height}.
    rX = FixedMath.fixedMul(this.x, rX);
    rX >>= 15;

    rY = FixedMath.fixedMul(this.y, rY);
    rY >>= 15;

    int offX = TextureBank.getSourceX(this.spriteId);
    int offY = TextureBank.getSourceY(this.spriteId);

    return new int[] { rX - offX, rY - offY, w, h };
  }

  /**
   * The defaults are scale 4096 (1.0), alpha 255 and visible.
   */
  public final void reset()
  {
    this.spriteId = 0;
    this.x = 0;
    this.y = 0;
    this.scaleBase = 4096;
    this.scaleX = this.scaleBase;
    this.scaleY = this.scaleBase;
    this.opacity = 0.0F;
    this.flipped = false;
    this.visible = true;
    this.alpha = 255;
  }
}
