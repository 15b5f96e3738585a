/*
 * ImageView that shows a file from BmpCache, falling back to a default resource or transparency
 * while the image loads or when there is none. It attaches itself to the cache entry so the cache
 * calls loaded when decoding finishes. It detaches when the view leaves the window so the entry
 * can be evicted, and reloads on reattach.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class CachedImageView extends ImageView implements BmpCache.BmpLoaded {

  private String imageurl = null;
  private int resid = 0;
  private BmpCache.InMemoryBmp imb = null;
  private int maxw = 0;
  private int maxh = 0;

  public CachedImageView(Context ctx) {
    super(ctx);
  }
  public CachedImageView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }
  public CachedImageView(Context ctx, AttributeSet attrs, int defstyle) {
    super(ctx, attrs, defstyle);
  }

  @Override // View.onDetachedFromWindow
  protected void onDetachedFromWindow() {
    setImageResource(android.R.color.transparent);
    releaseBitmap();
    super.onDetachedFromWindow();
  }

  @Override // View.onAttachedToWindow
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(imb==null) load();
  }

  public final void setDefaultImage(int resID) {
    if (resid == resID) return;
    resid = resID;
    if (imageurl == null) setResidOrNull();
  }

  /**
   * Call before setCachedImage, since load reads these; zero means screen size.
   */
  public final void setMax(int maxw, int maxh) {
    this.maxw = maxw;
    this.maxh = maxh;
  }

  public void setCachedImage(String s) {//s = url
    if (s != null && s.length()==0) s = null;
    // Same url keeps the current entry; no reload happens.
    if (Misc.stringCompare(imageurl, s)) {
      if (s == null) setResidOrNull();//s==null && imageurl==null too
    } else {
      releaseBitmap();
      imageurl = s;//could be null
      load();
    }
  }

  public void resetCache() {
    // Forgets the url without detaching, so the next setCachedImage call reloads even for the same
    // url.
    imageurl = null;
  }

  private void setResidOrNull() {
    if (resid != 0) setImageResource(resid);
    else setImageResource(android.R.color.transparent);
  }

  private void load() {
    if (imageurl == null) {
      setResidOrNull();
    } else {
      imb = BmpCache.loadInMemoryBmp(imageurl,maxw,maxh);
      imb.attach(this);
      if(imb.loading==false && imb.bmp!=null) {
        setImageBitmap(imb.bmp);
      }else{
        setResidOrNull();
      }
    }
  }

  private void releaseBitmap() {
    if(imb!=null) {
      imb.detach(this);
      imb=null;
    }
  }

  @Override//BmpLoaded
  public void loaded(BmpCache.InMemoryBmp b) {
    // Ignores callbacks for an entry this view has since released or replaced.
    if(imb==b) {
      if(b.bmp!=null) {
        //bmp valid
        setImageBitmap(b.bmp);
      }else{
        setResidOrNull();
      }      
    }
  }

}
