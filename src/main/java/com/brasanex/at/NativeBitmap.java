package com.brasanex.at;

import java.util.Hashtable;

public class NativeBitmap extends Bitmap {
	
	private static class RefresherThread extends Thread {
		
		private NativeBitmap owner = null;
		private NativeBitmap bitmap = null;
		private volatile int interval = 2000;

		RefresherThread(NativeBitmap owner, NativeBitmap bitmap, int interval) {
			this.owner = owner;
			this.bitmap = bitmap;
			setInterval(interval > 0 ? interval : 2000);
			setDaemon(true);
		}
		
		protected int getInterval() {
			return interval;
		}
		
		protected void setInterval(int interval) {
			this.interval = interval > 1000 ? interval : 1000;
		}
		
		public void run() {
			for ( ; ; ) {
				try {
					Thread.sleep(interval);
				}
				catch (InterruptedException e) {}
				if (!bitmap.refresh()) {
					bitmap.clear();
				}
			}
		}

	}
	
	private static Hashtable threads = new Hashtable();
	
	/**
	 * Construct a bitmap with the associated product ID.
	 * @param prod product ID
	 */
	public NativeBitmap(int prod) {
		super(prod);
		refresh();
	}

	/**
	 * Construct a bitmap with the associated product ID and
	 * make sure a refresher thread refreshes the bitmap data
	 * for this product ID.
	 * @param prod product ID
	 * @param interval refresh interval in milliseconds
	 */
	public NativeBitmap(int prod, int interval) {
		this(prod);
		synchronized (threads) {
			Integer key = new Integer(prod);
			RefresherThread thread = (RefresherThread)threads.get(key);
			if (thread == null) {
				thread = new RefresherThread(this, this, interval);
				thread.start();
				threads.put(key, thread);
			}
			else if (interval > 0) {
				if (thread.getInterval() > interval) {
					thread.setInterval(interval);
				}
			}
		}
	}
	
	/**
	 * Refresh the bitmap data from the native agent.
	 * @return true if successfull, otherwise false.
	 */
	public boolean refresh() {
		synchronized (map) {
			return Native.getBitmap(getProductID(), map);
		}
	}

}
