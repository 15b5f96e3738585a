/*
 * Keeps decoded bitmaps in memory, keyed by file path and maximum size, and decodes them on a
 * private looper thread. A caller asks loadInMemoryBmp for an entry and attaches a BmpLoaded
 * listener to it. Once the decode finishes, the listener is called back on the thread that built
 * the cache. Memory is counted in memcache_memused: a worst-case estimate is reserved when a load
 * starts and replaced by the real bitmap size when it arrives. When the total reaches the budget,
 * entries no view holds are evicted. The constructor must run before any static method.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BmpCache {

  /**
   * Last cache built; the static methods all go through it.
   */
  private static BmpCache self=null;

  private CountDownLatch thstart;
  
  private LoadThread loadThread=null;
  private int scrnw,scrnh;
  private static final int MSG_QUIT=0,  MSG_LOAD=1,  MSG_LOADED=2;
  
  private Handler toThread=null, fromThread=null;
  private HashMap<String,InMemoryBmp> memcache = new HashMap<String,InMemoryBmp>();
  private int memcache_memused=0;  
  private int memcache_maxmem;  
  
  public BmpCache(Context ctx) {
    self = this;
    // Budget is a quarter of the maximum heap, capped at 32 MiB and floored at 1 MiB; for example
    // a 64 MiB heap gives 16 MiB.
    memcache_maxmem = Math.min((int)Runtime.getRuntime().maxMemory()/4, 32*1024*1024);
    memcache_maxmem = Math.max(memcache_maxmem, 1024*1024); 
    
    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
    scrnw = metrics.widthPixels;
    scrnh = metrics.heightPixels;    
    if(loadThread==null) {
      thstart = new CountDownLatch(1);
      loadThread = new LoadThread();
      loadThread.start();
      // Created on the constructing thread, so MSG_LOADED replies and all listener callbacks run
      // there; that thread needs a Looper.
      fromThread=new fromThreadHandler();
      try {
        // Blocks until the load thread has created toThread, so loadInMemoryBmp can post to it
        // straight after construction.
        thstart.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }  

  private class LoadThread extends Thread {
    public void run() {
      Looper.prepare(); //create msg queue for this thread
      toThread = new toThreadHandler();
      thstart.countDown();
      Looper.loop(); //process msg queue for this thread
    }
  }

  public static int getScrnWHAvg() {
    return (self.scrnw + self.scrnh)/2;
  }

  private class toThreadHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case MSG_QUIT:
        toThread = null;
        Looper.myLooper().quit();
        break;
      case MSG_LOAD: {
        InMemoryBmp imb = (InMemoryBmp)msg.obj;
        // Cancelled entries and missing files are not decoded, but a MSG_LOADED reply is still
        // sent so the entry's loading flag gets cleared.
        if(imb.loadCancel==false) {
          try {
            if(new File(imb.imageurl).exists()) {
              loadBmp(imb);              
            }
          } catch (Exception e) { e.printStackTrace();
          } 
        }

        Message m = new Message();
        m.what = MSG_LOADED;
        m.obj = imb;
        m.arg1 = 0;
        fromThread.sendMessage(m);
      }
      break;
      }
    }
  }

  public void done() {
    if(loadThread!=null) {
      Message msg = new Message();
      msg.what = MSG_QUIT;
      toThread.sendMessageAtFrontOfQueue(msg);
      try { loadThread.join();
      } catch (InterruptedException e) { e.printStackTrace();
      }
      loadThread = null;
      toThread = null;
      fromThread = null;
    }
    
    self = null;
  }


  private class fromThreadHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case MSG_LOADED: {
        InMemoryBmp imb = (InMemoryBmp)msg.obj;
        imb.loading=false;        
        // For a cancelled entry destroy already returned the reservation, so only live entries
        // give it back here.
        if(imb.loadCancel==false) {
          memcache_memused -= imb.estimate;
        }
        if(imb.bmp!=null) {
          // Actual size plus 1024 bytes of overhead; a 1000x750 ARGB_8888 bitmap has 4000 row
          // bytes, so 3,001,024.
          imb.estimate = imb.bmp.getRowBytes()*imb.bmp.getHeight() + 1024;
          memcache_memused += imb.estimate;
        }

        if(imb.loadCancel) {
          if(imb.views.size()!=0) throw new AssertionError("bmp canceled but still has refs");
          // Recycles the bitmap that was just counted, taking its new estimate back off the total.
          imb.destroy(true);
          validateMemUse();
        }else{
          for(int i=0;i<imb.views.size();i++) {
            imb.views.get(i).loaded(imb);
          }        
        }
        autoTrimMem();
      }
      break;
      }
    }
  }

  private static String makeHashKey(String imageurl, int maxw, int maxh) {
    return imageurl+" "+String.valueOf(maxw)+" "+String.valueOf(maxh);
  }

  // memory accounting check hook; intentionally does nothing
  private void validateMemUse() {
  }

  private void autoTrimMem() {
    validateMemUse();
    if(memcache_memused>=memcache_maxmem) {
      Iterator<Map.Entry<String, InMemoryBmp>> it = memcache.entrySet().iterator();
      // Eviction stops once usage falls below 90 percent of the budget; entries are visited in
      // HashMap order, not by age.
      int target=memcache_maxmem*90/100;
      while(it.hasNext()) {
        Map.Entry<String, InMemoryBmp> e=it.next();
        InMemoryBmp imb = e.getValue();
        if(imb.views.size()!=0) continue; // still in use by a view
        // destroy(false) leaves the map alone while the iterator is walking it; it.remove() then
        // drops the entry without a ConcurrentModificationException.
        imb.destroy(false);//destroy bmp, removal from memcache done by the iterator
        imb.removed=true;
        it.remove();        
        if(memcache_memused<target) break;
      }
      System.gc();    
    }
    validateMemUse();
  }

  public static InMemoryBmp loadInMemoryBmp(String imageurl, int maxw, int maxh) {
    return self._loadInMemoryBmp(imageurl,maxw,maxh);
  }

  private InMemoryBmp _loadInMemoryBmp(String imageurl, int maxw, int maxh) {
    if(maxw==0) maxw = scrnw;
    if(maxh==0) maxh = scrnh;

    InMemoryBmp b = memcache.get(makeHashKey(imageurl,maxw,maxh));

    // An entry that finished loading with no bitmap, such as an undecodable file, falls through
    // and is queued again.
    if(b!=null && b.loading==false && b.bmp!=null)
    { // bmp already loaded
      return b; 
    }else if(b==null) { // make bmp
      b = new InMemoryBmp();
      b.time = 0;
      b.imageurl = imageurl;
      b.maxw = maxw;
      b.maxh = maxh;
      // Worst-case ARGB_8888 size at the limit, e.g. 1080x1920 reserves 8,294,400 bytes until the
      // real size is known.
      b.estimate = b.maxw*b.maxh*4;
      memcache.put(b.getHashKey(), b);
    }
    //start loading
    if(b.loading==false) {
      b.loading=true;
      memcache_memused += b.estimate;
      Message msg = new Message();
      msg.what = MSG_LOAD;
      msg.obj = b;
      toThread.sendMessage(msg);
    }
    return b; 
  }

  public class InMemoryBmp {
    ////// set at creation and never changed
    public String imageurl;
    public int maxw, maxh;
    ////////////
    public Bitmap bmp=null;//bitmap at full scale or less
    public int time;
    public int estimate;//memory estimate, 4*w*h until loaded, then actual bitmap size
    public boolean loading=false;
    public volatile boolean loadCancel=false;
    public boolean removed=false;

    private ArrayList<BmpLoaded> views = new ArrayList<BmpLoaded>();

    public String getHashKey() { return makeHashKey(imageurl,maxw,maxh); }

    public void destroy(boolean fromMemcache) {
      // While loading, the bitmap belongs to the decode, so only the reservation is returned and
      // cancellation is flagged; the bitmap is recycled when MSG_LOADED arrives.
      if(loading) {
        loadCancel=true;
        memcache_memused -= estimate;
      }else if(bmp!=null) {//don't destroy anything in toThread, or bad JNI
        memcache_memused -= estimate;
        bmp.recycle();
        bmp=null;
      }
      if(fromMemcache && removed==false) {
        removed=true;
        memcache.remove(getHashKey());
      }
    }

    public void attach(BmpLoaded v) {
      views.add(v);
    }

    public void detach(BmpLoaded v) {
      for(int i=0;i<views.size();i++) {
        if(views.get(i)==v) views.remove(i);
      }
      if(views.size()==0) {
        // An unused entry stays cached for reuse unless the cache is over budget or holds more
        // than 1000 entries.
        if(memcache_memused>memcache_maxmem || memcache.size()>1000) {
          destroy(true);
          validateMemUse();
        }
      }
    }    
  }

  public interface BmpLoaded {
    void loaded(InMemoryBmp b);
  }

  private void loadBmp(InMemoryBmp b) {

    if(new File(b.imageurl).exists()) {

      try {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bo.inSampleSize = 1;
        bo.inJustDecodeBounds = true;
        bo.inScaled = false;
        BitmapFactory.decodeFile(b.imageurl, bo);
        // Zero width means the bounds pass could not read the file, so bmp stays null.
        if(bo.outWidth == 0) return;
        do
        {
          int nw = bo.outWidth/bo.inSampleSize;
          int nh = bo.outHeight/bo.inSampleSize;
          if(nw<=b.maxw && nh<=b.maxh) break;//fits
          int inSampleSizePos1 = bo.inSampleSize*2;
          int nw2 = bo.outWidth/inSampleSizePos1;
          int nh2 = bo.outHeight/inSampleSizePos1;
          if(nw2>b.maxw || nh2>b.maxh) {//still too big at the next step
            bo.inSampleSize = inSampleSizePos1;
            continue;
          }
          //next step fits; take it only if its area is closer to the target area
          int area_target = b.maxw*b.maxh;
          // Example: 4000x3000 into 1080x1920 reaches size 2 (2000x1500); size 4 would give
          // 1000x750, whose area is further from 2,073,600, so 2000x1500 is decoded.
          if( Math.abs(nw2*nh2-area_target) < Math.abs(nw*nh-area_target) ) bo.inSampleSize = inSampleSizePos1;
          break;
        } while(true);
        bo.inJustDecodeBounds = false;
        b.bmp = BitmapFactory.decodeFile(b.imageurl, bo);
      } catch(Exception e) { e.printStackTrace();
      } 
    }
  }  

}
