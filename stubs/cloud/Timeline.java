/*
 * Part of the stand-in for the app's cloud servers (not the real service): the timeline, memo
 * and device-transit requests that XmlInterface hands over.
 * - Batches (/wireless_interface_{memo,timeline}): commit_batch_req adds, modifies and removes a
 *   user's memo, audio, netdisk and webfavo batches; an add to a netdisk or webfavo batch id that
 *   exists adds the file to it (the app commits each uploaded file of one upload under one batch
 *   id). list_batch_req pages them (class filter, offset, max, desc) with the first
 *   netdisk_num_file files of each netdisk batch; stat_netdisk_batch_req pages one batch's files.
 *   Files are described from the netdisk as it is now (a file removed since has an empty status).
 * - Login devices (/wireless_interface_trans): commit_login_dev_req adds or removes a device
 *   (peer id) of the user, list_login_dev_req lists them.
 * - Files sent between devices: commit_trans_file_req adds (or removes) a netdisk file of the
 *   sender for a destination peer (or all the user's other devices); list_trans_file_req gives a
 *   device the files meant for it that are alive and, with read_type 0, unread, and marks them
 *   read for that device unless is_msg_service is "true" (the push service only tells the user,
 *   so the files stay unread for the app to take when it runs).
 * Times: batch_time and login_time in seconds, last_modified in milliseconds, live_time in
 * seconds.
 */
package cloud;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

class Timeline {

	/** Seconds between two polls of list_trans_file_req that the reply asks for. */
	static final int POLL_INTERVAL = 30;

	static class Batch {
		final String id, cls;
		final long time; // seconds
		String memoContent = "";
		int memoSize;
		String path = ""; // audio
		long recordLength;
		final List<String> files = new ArrayList<String>(); // netdisk and webfavo paths
		final Map<String, String> actionTypes = new HashMap<String, String>();

		Batch(String id, String cls, long time) {
			this.id = id;
			this.cls = cls;
			this.time = time;
		}
	}

	static class Dev {
		String device, computerName;
		long loginTime;
	}

	static class TransitFile {
		final Map<String, String> attrs = new LinkedHashMap<String, String>(); // src_*, dst_*, to_all_dst_dev, live_time
		long sent; // ms
		final Set<String> readBy = new HashSet<String>();

		String get(String name) {
			String v = attrs.get(name);
			return v == null ? "" : v;
		}
	}

	private static final String[] TRANSIT_ATTRS = { "src_userid", "src_peerid", "src_device",
			"src_computer_name", "src_path", "dst_userid", "dst_peerid", "dst_device",
			"dst_computer_name", "to_all_dst_dev", "live_time" };

	private final CloudStandIn mCloud;
	private final Map<Long, List<Batch>> mBatches = new HashMap<Long, List<Batch>>();
	private final Map<Long, Map<String, Dev>> mDevs = new HashMap<Long, Map<String, Dev>>();
	private final List<TransitFile> mTransit = new ArrayList<TransitFile>();

	Timeline(CloudStandIn cloud) {
		mCloud = cloud;
	}

	// ---- batches ----

	/** commit_batch_req: add, modify and rm actions, each with its own status. */
	synchronized XmlInterface.Reply commitBatch(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		List<Batch> batches = batches(user);
		for (Element a : XmlInterface.children(req, "action")) {
			String type = a.getAttribute("type");
			String id = a.getAttribute("batch_id");
			Batch b = find(batches, id);
			int status = 0;
			if (id.isEmpty()) {
				status = 107;
			} else if ("add".equals(type)) {
				String cls = a.getAttribute("class");
				if (b != null && !(b.cls.equals(cls) && (cls.equals("netdisk") || cls.equals("webfavo")))) {
					status = 103;
				} else if (!cls.matches("memo|audio|netdisk|webfavo")) {
					status = 107;
				} else if (!cls.equals("memo") && stat(user, a.getAttribute("path")) == null) {
					status = 102; // the file is not in the netdisk
				} else {
					if (b == null) {
						b = new Batch(id, cls, System.currentTimeMillis() / 1000);
						batches.add(b);
					}
					fill(b, a);
				}
			} else if ("modify".equals(type)) {
				if (b == null) {
					status = 102;
				} else if (!b.cls.equals(a.getAttribute("class"))) {
					status = 107;
				} else {
					fill(b, a);
				}
			} else if ("rm".equals(type)) {
				if (b == null) {
					status = 102;
				} else {
					batches.remove(b);
				}
			} else {
				status = 107;
			}
			r.body.append("<action type=\"").append(CloudStandIn.xml(type)).append("\" batch_id=\"")
					.append(CloudStandIn.xml(id)).append("\" batch_time=\"").append(b == null ? -1 : b.time)
					.append("\" class=\"").append(b == null ? "" : b.cls).append("\" status=\"").append(status)
					.append("\"/>");
		}
		return r;
	}

	private static void fill(Batch b, Element a) {
		if (b.cls.equals("memo")) {
			b.memoContent = a.getAttribute("memo_content");
			b.memoSize = CloudStandIn.parseInt(a.getAttribute("memo_size"), b.memoContent.length());
		} else if (b.cls.equals("audio")) {
			b.path = a.getAttribute("path");
			b.recordLength = CloudStandIn.parseInt(a.getAttribute("record_length"), 0);
		} else {
			String path = a.getAttribute("path");
			if (!b.files.contains(path)) {
				b.files.add(path);
			}
			b.actionTypes.put(path, a.getAttribute("action_type"));
		}
	}

	/** list_batch_req: a page of the user's batches of one class ("" = all). */
	synchronized XmlInterface.Reply listBatch(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		String cls = req.getAttribute("class");
		List<Batch> all = new ArrayList<Batch>();
		for (Batch b : batches(user)) {
			if (cls.isEmpty() || b.cls.equals(cls)) {
				all.add(b);
			}
		}
		if ("true".equals(req.getAttribute("desc"))) {
			all.sort((x, y) -> Long.compare(y.time, x.time));
		}
		List<Batch> page = page(all, req);
		int filesEach = CloudStandIn.parseInt(req.getAttribute("netdisk_num_file"), 0);
		r.attr("num_batch", all.size());
		for (Batch b : page) {
			StringBuilder sb = r.body.append("<batch class=\"").append(b.cls).append("\" batch_id=\"")
					.append(CloudStandIn.xml(b.id)).append("\" batch_time=\"").append(b.time).append('"');
			if (b.cls.equals("memo")) {
				attr(sb, "memo_size", b.memoSize);
				attr(sb, "memo_content", b.memoContent);
				sb.append("/>");
			} else if (b.cls.equals("audio")) {
				Map<String, String> n = stat(user, b.path);
				attr(sb, "path", b.path);
				for (String k : new String[] { "cid", "gcid", "url", "share_url", "size" }) {
					attr(sb, k, n == null ? "" : n.get(k));
				}
				attr(sb, "record_length", b.recordLength);
				sb.append("/>");
			} else if (b.cls.equals("webfavo")) {
				String path = b.files.get(0);
				Map<String, String> n = stat(user, path);
				String name = path.substring(path.lastIndexOf('/') + 1);
				attr(sb, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
				attr(sb, "url", n == null ? "" : n.get("share_url"));
				attr(sb, "path", path);
				attr(sb, "image", "");
				attr(sb, "thumbnail_url", n == null ? "" : n.get("thumbnail_url"));
				sb.append("/>");
			} else {
				Set<String> subclasses = new HashSet<String>();
				for (String path : b.files) {
					subclasses.add(subclass(path));
				}
				attr(sb, "num_file", b.files.size());
				attr(sb, "netdisk_num_file", Math.min(filesEach, b.files.size()));
				attr(sb, "is_mix_subclass", subclasses.size() > 1);
				attr(sb, "subclass", subclasses.size() == 1 ? subclasses.iterator().next() : "mix");
				sb.append('>');
				for (String path : b.files.subList(0, Math.min(filesEach, b.files.size()))) {
					appendFile(sb, user, b, path);
				}
				sb.append("</batch>");
			}
		}
		return r;
	}

	/** stat_netdisk_batch_req: a page of one netdisk batch's files. */
	synchronized XmlInterface.Reply statBatch(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		Batch b = find(batches(user), req.getAttribute("batch_id"));
		if (b == null || b.files.isEmpty()) {
			return r.fail(102, "no such batch");
		}
		List<String> files = new ArrayList<String>(b.files);
		if ("true".equals(req.getAttribute("desc"))) {
			java.util.Collections.reverse(files);
		}
		List<String> page = page(files, req);
		r.attr("batch_id", b.id).attr("num_file", page.size());
		for (String path : page) {
			appendFile(r.body, user, b, path);
		}
		return r;
	}

	private void appendFile(StringBuilder sb, CloudStandIn.User user, Batch b, String path) {
		Map<String, String> n = stat(user, path);
		sb.append("<file");
		attr(sb, "path", path);
		attr(sb, "action_type", b.actionTypes.get(path));
		attr(sb, "subclass", subclass(path));
		if (n == null) {
			attr(sb, "status", ""); // removed from the netdisk since
		} else {
			attr(sb, "status", n.get("status"));
			attr(sb, "last_modified", CloudStandIn.parseInt(n.get("last_modified"), 0) * 1000L);
			for (String k : new String[] { "type", "size", "url", "has_thumbnail", "thumbnail_url", "revision",
					"gcid", "cid", "section", "icon", "has_props", "share_url" }) {
				attr(sb, k, n.get(k));
			}
		}
		sb.append("/>");
	}

	private static String subclass(String path) {
		String p = path.toLowerCase();
		if (p.matches(".*\\.(jpe?g|png|gif|bmp)$")) {
			return "photo";
		} else if (p.matches(".*\\.(mp4|3gp|avi|mkv|mov|rmvb|wmv|flv)$")) {
			return "movie";
		} else if (p.matches(".*\\.(mp3|aac|m4a|wav|amr|ogg|wma)$")) {
			return "music";
		}
		return "other";
	}

	// ---- login devices ----

	/** commit_login_dev_req: add (or refresh) and rm of the user's devices. */
	synchronized XmlInterface.Reply commitDev(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		Map<String, Dev> devs = devs(user);
		for (Element a : XmlInterface.children(req, "action")) {
			String type = a.getAttribute("type");
			String peerid = a.getAttribute("peerid");
			int status = 0;
			if (peerid.isEmpty() || !String.valueOf(user.id).equals(a.getAttribute("userid"))) {
				status = 107;
			} else if ("add".equals(type)) {
				Dev d = new Dev();
				d.device = a.getAttribute("device");
				d.computerName = a.getAttribute("computer_name");
				d.loginTime = System.currentTimeMillis() / 1000;
				devs.put(peerid, d);
			} else if ("rm".equals(type)) {
				status = devs.remove(peerid) == null ? 102 : 0;
			} else {
				status = 107;
			}
			r.body.append("<action type=\"").append(CloudStandIn.xml(type)).append("\" status=\"").append(status)
					.append("\"/>");
		}
		return r;
	}

	/** list_login_dev_req: every device of the user, by login time. */
	synchronized XmlInterface.Reply listDev(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		List<Map.Entry<String, Dev>> list = new ArrayList<Map.Entry<String, Dev>>(devs(user).entrySet());
		boolean desc = "true".equals(req.getAttribute("desc"));
		list.sort((x, y) -> (desc ? -1 : 1) * Long.compare(x.getValue().loginTime, y.getValue().loginTime));
		r.attr("num_dev", list.size());
		for (Map.Entry<String, Dev> e : list) {
			StringBuilder sb = r.body.append("<dev");
			attr(sb, "userid", user.id);
			attr(sb, "peerid", e.getKey());
			attr(sb, "device", e.getValue().device);
			attr(sb, "computer_name", e.getValue().computerName);
			attr(sb, "login_time", e.getValue().loginTime);
			sb.append("/>");
		}
		return r;
	}

	// ---- files sent between devices ----

	/** commit_trans_file_req: add a netdisk file of the sender for a device, or rm one. */
	synchronized XmlInterface.Reply commitTransit(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		for (Element a : XmlInterface.children(req, "action")) {
			String type = a.getAttribute("type");
			int status = 0;
			if (!String.valueOf(user.id).equals(a.getAttribute("src_userid"))) {
				status = 403;
			} else if ("add".equals(type)) {
				if (stat(user, a.getAttribute("src_path")) == null) {
					status = 102;
				} else if (mCloud.userById(a.getAttribute("dst_userid")) == null) {
					status = 107;
				} else {
					TransitFile f = new TransitFile();
					for (String k : TRANSIT_ATTRS) {
						f.attrs.put(k, a.getAttribute(k));
					}
					f.sent = System.currentTimeMillis();
					mTransit.add(f);
				}
			} else if ("rm".equals(type)) {
				status = 102;
				for (TransitFile f : new ArrayList<TransitFile>(mTransit)) {
					if (f.get("src_userid").equals(a.getAttribute("src_userid"))
							&& f.get("src_path").equals(a.getAttribute("src_path"))
							&& f.get("dst_peerid").equals(a.getAttribute("dst_peerid"))) {
						mTransit.remove(f);
						status = 0;
					}
				}
			} else {
				status = 107;
			}
			r.body.append("<action type=\"").append(CloudStandIn.xml(type)).append("\" status=\"").append(status)
					.append("\"/>");
		}
		return r;
	}

	/**
	 * list_trans_file_req: the live files meant for this device; listed ones become read for it
	 * unless the push service asks (is_msg_service "true").
	 */
	synchronized XmlInterface.Reply listTransit(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		String peer = req.getAttribute("dst_peerid");
		int readType = CloudStandIn.parseInt(req.getAttribute("read_type"), 0);
		long now = System.currentTimeMillis();
		List<TransitFile> list = new ArrayList<TransitFile>();
		for (TransitFile f : new ArrayList<TransitFile>(mTransit)) {
			long live = CloudStandIn.parseInt(f.get("live_time"), 0);
			if (live > 0 && now - f.sent > live * 1000L) {
				mTransit.remove(f); // expired
				continue;
			}
			boolean toMe = f.get("dst_userid").equals(String.valueOf(user.id))
					&& (f.get("dst_peerid").equals(peer)
							|| ("true".equals(f.get("to_all_dst_dev")) && !f.get("src_peerid").equals(peer)));
			boolean read = f.readBy.contains(peer);
			if (toMe && (readType == 2 || (readType == 1) == read)) {
				list.add(f);
			}
		}
		if ("true".equals(req.getAttribute("desc"))) {
			list.sort((x, y) -> Long.compare(y.sent, x.sent));
		}
		r.attr("num_file", list.size()).attr("time_interval", POLL_INTERVAL);
		boolean take = !"true".equals(req.getAttribute("is_msg_service"));
		for (TransitFile f : list) {
			if (take) {
				f.readBy.add(peer);
			}
			CloudStandIn.User sender = mCloud.userById(f.get("src_userid"));
			Map<String, String> n = sender == null ? null : stat(sender, f.get("src_path"));
			StringBuilder sb = r.body.append("<file");
			for (String k : TRANSIT_ATTRS) {
				attr(sb, k, f.get(k));
			}
			attr(sb, "read_type", f.readBy.contains(peer) ? 1 : 0);
			attr(sb, "last_modified", n == null ? 0 : CloudStandIn.parseInt(n.get("last_modified"), 0) * 1000L);
			for (String k : new String[] { "type", "size", "url", "has_thumbnail", "thumbnail_url", "revision",
					"gcid", "cid", "section", "icon", "share_url" }) {
				attr(sb, k, n == null ? "" : n.get(k));
			}
			sb.append("/>");
		}
		return r;
	}

	// ---- helpers ----

	private List<Batch> batches(CloudStandIn.User user) {
		List<Batch> list = mBatches.get(user.id);
		if (list == null) {
			list = new ArrayList<Batch>();
			mBatches.put(user.id, list);
		}
		return list;
	}

	private Map<String, Dev> devs(CloudStandIn.User user) {
		Map<String, Dev> map = mDevs.get(user.id);
		if (map == null) {
			map = new LinkedHashMap<String, Dev>();
			mDevs.put(user.id, map);
		}
		return map;
	}

	private static Batch find(List<Batch> batches, String id) {
		for (Batch b : batches) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> all, Element req) {
		int offset = Math.max(0, CloudStandIn.parseInt(req.getAttribute("offset"), 0));
		int max = CloudStandIn.parseInt(req.getAttribute("max"), -1);
		int end = max < 0 ? all.size() : Math.min(all.size(), offset + max);
		return offset >= all.size() ? new ArrayList<T>() : all.subList(offset, end);
	}

	/** The netdisk's own description of a node (Netdisk's stat_req answer), or null if it is not there. */
	private Map<String, String> stat(CloudStandIn.User user, String path) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().newDocument();
			Element req = doc.createElement("Request");
			Element node = doc.createElement("node");
			node.setAttribute("path", path);
			req.appendChild(node);
			XmlInterface.Reply r = mCloud.mNetdisk.stat(user, req, new XmlInterface.Reply());
			Document res = f.newDocumentBuilder().parse(
					new ByteArrayInputStream(CloudStandIn.utf8("<r>" + r.body + "</r>")));
			Element n = (Element) res.getElementsByTagName("node").item(0);
			if (n == null || !"1".equals(n.getAttribute("type"))) {
				return null;
			}
			Map<String, String> map = new HashMap<String, String>();
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	private static void attr(StringBuilder sb, String name, Object value) {
		sb.append(' ').append(name).append("=\"").append(CloudStandIn.xml(value == null ? "" : String.valueOf(value)))
				.append('"');
	}
}
