package com.brasanex.at;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NotifyAgent {
	
	public static final int TRACESET = 100;
	public static final int GETMAP = 101;
	public static final int SNAP = 102;
	public static final int SUSPEND = 103;
	public static final int RESET = 104;
	public static final int RESIZE = 105;
	public static final int CHANINFO = 106;
	public static final int SNAPSET = 107;
	public static final int GETSNAP = 108;

	private Socket sock;
	private BitmapCtl bitmap;
	private ChannelCtl chan;

	public NotifyAgent(Socket sock) {
		this.sock = sock;
	}

	public NotifyAgent(BitmapCtl bitmap) {
		this.bitmap = bitmap;
	}

	public NotifyAgent(ChannelCtl chan) {
		this.chan = chan;
	}

	public void close() {
		if (sock != null) {
			try {
				sock.close();
				sock = null;
			}
			catch (IOException e) {}
		}
	}
	
	public boolean equals(NotifyAgent that) {
		boolean equal = false;
		if (sock != null && that.sock != null) {
			equal = that.sock.equals(sock);
		}
		if (!equal && bitmap != null && that.bitmap != null) {
			equal = that.bitmap.getProductID() == bitmap.getProductID();
		}
		if (!equal && chan != null && that.chan != null) {
			String name = chan.getName();
			String thatName = that.chan.getName();
			if (name != null && thatName != null) {
				equal = name.equals(thatName);
			}
			else {
				equal = this == that;
			}
		}
		return equal;
	}
	
	private NotifyEvent transmit(NotifyEvent ev) throws IOException {
		if (sock == null) {
			throw new IOException("Not connected");
		}
		OutputStream oStr = sock.getOutputStream();
		ev.marshal(oStr);
		InputStream iStr = sock.getInputStream();
		NotifyEvent iEv = new NotifyEvent(iStr);
		if (iEv.type == NotifyThread.RESPONSE && iEv.id == ev.id) {
			return iEv;
		}
		else {
			throw new IOException("Packet received out of sequence");
		}
	}
	
	private boolean nameMatches(String name1, String name2) {
		boolean match = true;
		if (name1 == null && name2 == null) {
			match = true;
		}
		else if (name1 != null && name2 != null) {
			match = name1.equals(name2);
		}
		else {
			match = false;
		}
		return match;
	}
	
	public boolean handleEvent(NotifyEvent ev, NotifyEvent ack) throws IOException {
		boolean flag = false;
		if (sock != null) {
			NotifyEvent oAck = transmit(ev);
			ack.copyParms(oAck);
			flag = true;
		}
		else {
			// bitmap set
			if (ev.type == TRACESET) {
				int target = ev.getInt(0);
				int prod = ev.getInt(1);
				String chan = ev.getString(2);
				if (bitmap != null
					&& (target == 0 || target == RTC.vmid)
					&& (prod == 0 || bitmap.getProductID() == prod)
					&& (chan == null || nameMatches(chan, bitmap.getName()))) {
					int start = ev.getInt(3);
					byte[] map = ev.getByteArr(4);
					int set = ev.getInt(5);
					flag = bitmap.traceSet(start, map, set != 0);
					ack.put(RTC.vmid);
					ack.put(bitmap.getProductID());
					ack.put(flag ? 1 : 0);
					flag = true;
				}
			}
			// bitmap return
			else if (ev.type == GETMAP) {
				int target = ev.getInt(0);
				int prod = ev.getInt(1);
				String chan = ev.getString(2);
				if (bitmap != null
					&& (target == 0 || target == RTC.vmid)
					&& (prod == 0 || bitmap.getProductID() == prod)
					&& (chan == null || nameMatches(chan, bitmap.getName()))) {
					int map = ev.getInt(3);
					ack.put(RTC.vmid);
					ack.put((Global.AT_VERSION << 16) | Global.AT_RELEASE);
					ack.put(bitmap.getProductID());
					ack.put(bitmap.getName());
					ack.put(map == 0 ? null : bitmap.getTraceMap());
					flag = true;
				}
			}
			// snap
			else if (ev.type == SNAP) {
				int target = ev.getInt(0);
				String chan = ev.getString(1);
				if (this.chan != null
					&& (target == 0 || target == RTC.vmid)
					&& (chan == null || nameMatches(chan, this.chan.getName()))) {
					ByteArrayOutputStream oStr = new ByteArrayOutputStream(1024+this.chan.size());
					int parms = ev.getInt(2);
					boolean ok = this.chan.snap(oStr, parms);
					ack.put(RTC.vmid);
					ack.put(this.chan.getName());
					ack.put(ok ? oStr.toByteArray() : null);
					flag = true;
				}
			}
			// suspend
			else if (ev.type == SUSPEND) {
				int target = ev.getInt(0);
				String chan = ev.getString(1);
				if (this.chan != null
					&& (target == 0 || target == RTC.vmid)
					&& (chan == null || nameMatches(chan, this.chan.getName()))) {
					int susp = ev.getInt(2);
					this.chan.suspend(susp != 0);
					ack.put(RTC.vmid);
					ack.put(this.chan.getName());
					ack.put(1);
					flag = true;
				}
			}
			// reset
			else if (ev.type == RESET) {
				int target = ev.getInt(0);
				String chan = ev.getString(1);
				if (this.chan != null
					&& (target == 0 || target == RTC.vmid)
					&& (chan == null || nameMatches(chan, this.chan.getName()))) {
					this.chan.reset();
					ack.put(RTC.vmid);
					ack.put(this.chan.getName());
					ack.put(1);
					flag = true;
				}
			}
			// resize
			else if (ev.type == RESIZE) {
				int target = ev.getInt(0);
				String chan = ev.getString(1);
				if (this.chan != null
					&& (target == 0 || target == RTC.vmid)
					&& (chan == null || nameMatches(chan, this.chan.getName()))) {
					int size = ev.getInt(2);
					boolean resized = this.chan.resize(size);
					ack.put(RTC.vmid);
					ack.put(this.chan.getName());
					ack.put(resized ? 1 : 0);
					flag = true;
				}
			}
			// chandata
			else if (ev.type == CHANINFO) {
				if (this.chan != null) {
					ack.put(RTC.vmid);
					ack.put((Global.AT_VERSION << 16) | Global.AT_RELEASE);
					ack.put(this.chan.getName());
					ack.put(this.chan.size());
					ack.put(this.chan.nlife());
					ack.put(this.chan.suspended()? 1 : 0);
					flag = true;
				}
			}
			// setsnap
			else if (ev.type == SNAPSET) {
				int target = ev.getInt(0);
				int prod = ev.getInt(1);
				String chan = ev.getString(2);
				String path = ev.getString(3);
				if (bitmap != null
					&& (target == 0 || target == RTC.vmid)
					&& (prod == 0 || bitmap.getProductID() == prod)
					&& (chan == null || nameMatches(chan, bitmap.getName()))) {
					boolean flagVal = true;
					if (path != null) {
						flagVal = bitmap.setSnapPath(path.equals("") ? null : path);
					}
					flagVal = flagVal && bitmap.snapSet(ev.getInt(4), ev.getByteArr(5), ev.getInt(6) != 0);
					ack.put(RTC.vmid);
					ack.put(bitmap.getProductID());
					ack.put(flagVal ? 1 : 0);
					flag = true;
				}
			}
			// getsnap
			else if (ev.type == GETSNAP) {
				int target = ev.getInt(0);
				int prod = ev.getInt(1);
				String chan = ev.getString(2);
				if (bitmap != null
					&& (target == 0 || target == RTC.vmid)
					&& (prod == 0 || bitmap.getProductID() == prod)
					&& (chan == null || nameMatches(chan, bitmap.getName()))) {
					int map = ev.getInt(3);
					ack.put(RTC.vmid);
					ack.put((Global.AT_VERSION << 16) | Global.AT_RELEASE);
					ack.put(bitmap.getProductID());
					ack.put(bitmap.getName());
					ack.put(bitmap.getSnapPath());
					ack.put(map == 0 ? null : bitmap.getSnapMap());
					flag = true;
				}
			}
		}
		return flag;
	}

	/*
	 * Set or clear one or more bits in the trace bit map of
	 * the target VMs.
	 * @param	vmid	target VM
	 * @param	b	bitmap
	 * @param	set	set the bits if true, else clear them
	 * @return	a count of successfull affected VMs
	 */
	public int traceSet(
		int			vmid,
		Bitmap		b,
		boolean		set
	) throws IOException {
		byte[] map = b.map;
		int first = 0;
		int last = map.length - 1;
		for ( ; first < last && map[first] == 0; first++);
		for ( ; last > first && map[last] == 0; last--);
		if (first != 0 || last != map.length - 1) {
			byte[] newMap = new byte[last-first+1];
			for (int i = 0; i < newMap.length; i++) {
				newMap[i] = map[i+first];
			}
			map = newMap;
		}
		NotifyEvent ev = new NotifyEvent(TRACESET);
		ev.put(vmid);
		ev.put(b.getProductID());
		ev.put(b.getName());
		ev.put(first);
		ev.put(map);
		ev.put(set ? 1 : 0);
		NotifyEvent ack = transmit(ev);
		int count = 0;
		int m = 0;
		for (int i = 0, l = ack.getCount(); i < l; ) {
			i++;
			i++;
			m = ack.getInt(i++);
			if (m > 0) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Return a list of bitmap information using the selectivity
	 * criteria provided.
	 * @param vmid target vm
	 * @param prod product ID
	 * @param name bitmap name
	 * @param map return bitmap indication
	 * @return an array of trace bitmap information blocks
	 */
	public BitmapInfo[] getBitmapInfo(
		int		vmid,
		int		prod,
		String	name,
		boolean	map
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(GETMAP);
		ev.put(vmid);
		ev.put(prod);
		ev.put(name);
		ev.put(map ? 1 : 0);
		NotifyEvent ack = transmit(ev);
		int len = ack.getCount() / 5;
		BitmapInfo[] list = new BitmapInfo[len];
		for (int i = 0, j = 0; i < list.length; i++) {
			list[i] = new BitmapInfo();
			list[i].vmid = ack.getInt(j++);
			int version = ack.getInt(j++);
			list[i].version = (version >> 16);
			list[i].release = (version & 0x0000ffff);
			list[i].productID = ack.getInt(j++);
			list[i].name = ack.getString(j++);
			list[i].path = null;
			byte[] bArr = ack.getByteArr(j++);
			list[i].bitmap = bArr == null
				? null : new Bitmap(list[i].productID, list[i].name, bArr);
		}
		return list;
	}
	
	/*
	 * Set or clear one or more bits in the snap bit map of
	 * the target VMs.
	 * @param	vmid	target VM
	 * @param	b	bitmap
	 * @param	set	set the bits if true, else clear them
	 * @return	a count of successfull affected VMs
	 */
	public int snapSet(
		int			vmid,
		Bitmap		b,
		boolean		set
	) throws IOException {
		byte[] map = b.snapMap;
		int first = 0;
		int last = map.length - 1;
		for ( ; first < last && map[first] == 0; first++);
		for ( ; last > first && map[last] == 0; last--);
		if (first != 0 || last != map.length - 1) {
			byte[] newMap = new byte[last-first+1];
			for (int i = 0; i < newMap.length; i++) {
				newMap[i] = map[i+first];
			}
			map = newMap;
		}
		NotifyEvent ev = new NotifyEvent(SNAPSET);
		ev.put(vmid);
		ev.put(b.getProductID());
		ev.put(b.getName());
		ev.put(b.getSnapPath());
		ev.put(first);
		ev.put(map);
		ev.put(set ? 1 : 0);
		NotifyEvent ack = transmit(ev);
		int count = 0;
		int m = 0;
		for (int i = 0, l = ack.getCount(); i < l; ) {
			i++;
			i++;
			m = ack.getInt(i++);
			if (m > 0) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Return a list of snap bitmap information using the selectivity
	 * criteria provided.
	 * @param vmid target vm
	 * @param prod product ID
	 * @param name bitmap name
	 * @param map return bitmap indication
	 * @return an array of snap bitmap information blocks
	 */
	public BitmapInfo[] getSnapInfo(
		int		vmid,
		int		prod,
		String	name,
		boolean	map
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(GETSNAP);
		ev.put(vmid);
		ev.put(prod);
		ev.put(name);
		ev.put(map ? 1 : 0);
		NotifyEvent ack = transmit(ev);
		// six values per entry: vmid, version, product, name, path, map
		int len = ack.getCount() / 6;
		BitmapInfo[] list = new BitmapInfo[len];
		for (int i = 0, j = 0; i < list.length; i++) {
			list[i] = new BitmapInfo();
			list[i].vmid = ack.getInt(j++);
			int version = ack.getInt(j++);
			list[i].version = (version >> 16);
			list[i].release = (version & 0x0000ffff);
			list[i].productID = ack.getInt(j++);
			list[i].name = ack.getString(j++);
			list[i].path = ack.getString(j++);
			byte[] bArr = ack.getByteArr(j++);
			list[i].bitmap = bArr == null
				? null : new Bitmap(list[i].productID, list[i].name, bArr);
		}
		return list;
	}
	
	/*
	 * Snap the contents of trace channels.
	 * @param	vmid	target VM
	 * @param	chan	channel name
	 * @param	parm	snap parameter flag
	 * @return	array of channel return information objects
	 */
	public SnapInfo[] snap(
		int				vmid,
		String			chan,
		int				parm
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(SNAP);
		ev.put(vmid);
		ev.put(chan);
		ev.put(parm);
		NotifyEvent ack = transmit(ev);
		int len = ack.getCount() / 3;
		SnapInfo[] list = new SnapInfo[len];
		for (int i = 0, j = 0; i < list.length; i++) {
			list[i] = new SnapInfo();
			list[i].vmid = ack.getInt(j++);
			list[i].name = ack.getString(j++);
			list[i].data = ack.getByteArr(j++);
		}
		return list;
	}
	
	/*
	 * Suspend a channel
	 * @param	vmid target VM
	 * @param	chan target channel
	 * @param	susp suspend if true, else resume
	 * @return	count of successfully suspended channels
	 */
	public int suspend(
		int				vmid,
		String			chan,
		boolean			susp
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(SUSPEND);
		ev.put(vmid);
		ev.put(chan);
		ev.put(susp ? 1 : 0);
		NotifyEvent ack = transmit(ev);
		int count = 0;
		int m = 0;
		for (int i = 0, l = ack.getCount(); i < l; ) {
			i++;
			i++;
			m = ack.getInt(i++);
			if (m > 0) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Reset a channel
	 * @param	vmid target VM
	 * @param	chan target channel
	 * @return	count of successfully reset channels
	 */
	public int reset(
		int				vmid,
		String			chan
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(RESET);
		ev.put(vmid);
		ev.put(chan);
		NotifyEvent ack = transmit(ev);
		int count = 0;
		int m = 0;
		for (int i = 0, l = ack.getCount(); i < l; ) {
			i++;
			i++;
			m = ack.getInt(i++);
			if (m > 0) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Resize a channel
	 * @param	vmid target VM
	 * @param	chan target channel
	 * @param	size new size
	 * @return	count of successfully resized channels
	 */
	public int resize(
		int				vmid,
		String			chan,
		int				size
	) throws IOException {
		NotifyEvent ev = new NotifyEvent(RESIZE);
		ev.put(vmid);
		ev.put(chan);
		ev.put(size);
		NotifyEvent ack = transmit(ev);
		int count = 0;
		int m = 0;
		for (int i = 0, l = ack.getCount(); i < l; ) {
			i++;
			i++;
			m = ack.getInt(i++);
			if (m > 0) {
				count++;
			}
		}
		return count;
	}
	
	/*
	 * Return static channel data to the caller
	 * @return	array of channel data objects
	 */
	public ChannelInfo[] channelInfo() throws IOException {
		NotifyEvent ev = new NotifyEvent(CHANINFO);
		NotifyEvent ack = transmit(ev);
		int len = ack.getCount()/6;
		ChannelInfo[] list = new ChannelInfo[len];
		for (int i = 0, j = 0; i < list.length; i++) {
			list[i] = new ChannelInfo();
			list[i].vmid = ack.getInt(j++);
			int version = ack.getInt(j++);
			list[i].version = (version >> 16);
			list[i].release = (version & 0x0000ffff);
			list[i].name = ack.getString(j++);
			list[i].size = ack.getInt(j++);
			list[i].nlife = ack.getInt(j++);
			list[i].suspended = ack.getInt(j++) != 0;
		}
		return list;
	}
	
	/**
	 * Send a halt message carrying the given ID.
	 */
	public void halt(int prod) throws IOException {
		NotifyEvent ev = new NotifyEvent(NotifyThread.HALT);
		ev.put(prod);
		transmit(ev);
	}

}
