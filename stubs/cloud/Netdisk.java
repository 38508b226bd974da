/*
 * Part of the stand-in for the app's cloud servers (not the real service): each user's netdisk.
 * A folder tree per user in memory, file bytes in a temp folder. XML requests (list_req, stat_req,
 * commit_req with rm/mkdir/cp/mv/add_file) come through XmlInterface; the plain HTTP side is the
 * upload POST to the URL add_file hands out, the download GET (xdriveid cookie), shared links and
 * picture thumbnails.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

class Netdisk {

	private static final String FILE_HOST = "http://download.netdisk.example";

	/** A file or a folder. A file is uploaded once it has a cid; until then it waits for its bytes. */
	static class Node {
		String name;
		final boolean dir;
		Node parent;
		final TreeMap<String, Node> children = new TreeMap<String, Node>();
		final long owner;
		final String nodeId;
		long size;
		long mtime = System.currentTimeMillis() / 1000; // seconds: the app reads it with getInt
		int revision = 1;
		String dcid; // folders: changes whenever the folder's content does
		String cid = "", gcid = "", transactionId = "", shareToken = "";
		File blob;
		boolean picture;

		Node(String name, boolean dir, long owner, String nodeId) {
			this.name = name;
			this.dir = dir;
			this.owner = owner;
			this.nodeId = nodeId;
		}

		String path() {
			return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
		}
	}

	private final CloudStandIn mCloud;
	private final Map<Long, Node> mRoots = new HashMap<Long, Node>();
	private final Map<String, Node> mNodes = new HashMap<String, Node>(); // files by node id
	private final Map<String, Node> mShares = new HashMap<String, Node>();
	private long mSeq = 1000;
	private File mStore;

	Netdisk(CloudStandIn cloud) {
		mCloud = cloud;
	}

	// ---- XML requests ----

	/** list_req: one page (offset, max; -1 = all) of a folder, folders first, then by name. */
	synchronized XmlInterface.Reply list(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		Node folder = find(user, req.getAttribute("path"));
		if (folder == null || !folder.dir) {
			return r.fail(102, "no such folder");
		}
		List<Node> all = new ArrayList<Node>();
		for (Node n : folder.children.values()) {
			if (n.dir) {
				all.add(n);
			}
		}
		for (Node n : folder.children.values()) {
			if (!n.dir) {
				all.add(n);
			}
		}
		if ("true".equals(req.getAttribute("desc"))) {
			Collections.reverse(all);
		}
		int offset = Math.max(0, CloudStandIn.parseInt(req.getAttribute("offset"), 0));
		int max = CloudStandIn.parseInt(req.getAttribute("max"), -1);
		int end = max < 0 ? all.size() : Math.min(all.size(), offset + max);
		List<Node> page = offset >= all.size() ? new ArrayList<Node>() : all.subList(offset, end);
		r.attr("num_nodes", page.size()).attr("total_nodes", all.size()).attr("dcid", folder.dcid);
		for (Node n : page) {
			appendNode(r.body, n, false);
		}
		return r;
	}

	/** stat_req: the nodes that exist among the paths asked, each with its path. */
	synchronized XmlInterface.Reply stat(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		int count = 0;
		for (Element e : XmlInterface.children(req, "node")) {
			Node n = find(user, e.getAttribute("path"));
			if (n != null) {
				appendNode(r.body, n, true);
				count++;
			}
		}
		r.attr("num_nodes", count).attr("total_nodes", count);
		return r;
	}

	/** commit_req: runs each action in order; each has its own status, the command's stays 0. */
	synchronized XmlInterface.Reply commit(CloudStandIn.User user, Element req, XmlInterface.Reply r) {
		for (Element a : XmlInterface.children(req, "action")) {
			String type = a.getAttribute("type");
			String path = a.getAttribute("path");
			Node added = null;
			int status;
			switch (type) {
			case "mkdir":
				status = mkdir(user, path);
				break;
			case "rm":
				status = rm(user, path, "true".equals(a.getAttribute("recursive")));
				break;
			case "cp":
			case "mv":
				status = copyOrMove(user, path, a.getAttribute("path_dest"), "mv".equals(type));
				break;
			case "add_file":
				Object o = addFile(user, path, CloudStandIn.parseInt(a.getAttribute("size"), 0),
						!"false".equals(a.getAttribute("overwrite")));
				status = o instanceof Integer ? (Integer) o : 0;
				added = o instanceof Node ? (Node) o : null;
				break;
			default:
				status = -1;
			}
			r.body.append("<action type=\"").append(CloudStandIn.xml(type)).append("\" path=\"")
					.append(CloudStandIn.xml(path)).append("\" status=\"").append(status).append('"');
			if (added != null) {
				r.body.append(" need_upload=\"true\" nodeid=\"").append(added.nodeId).append("\" transaction_id=\"")
						.append(added.transactionId).append("\" url=\"http://upload.netdisk.example/upload?nodeid=")
						.append(added.nodeId).append('"');
			} else {
				r.body.append(" need_upload=\"false\" nodeid=\"\" transaction_id=\"\" url=\"\"");
			}
			r.body.append("/>");
		}
		return r;
	}

	private int mkdir(CloudStandIn.User user, String path) {
		String[] parts = split(path);
		if (parts == null || parts.length == 0) {
			return 107;
		}
		if (find(user, path) != null) {
			return 103;
		}
		makeFolders(user, parts, parts.length);
		return 0;
	}

	private int rm(CloudStandIn.User user, String path, boolean recursive) {
		Node n = find(user, path);
		if (n == null) {
			return 102;
		}
		if (n.parent == null) {
			return 107;
		}
		if (n.dir && !n.children.isEmpty() && !recursive) {
			return 105;
		}
		n.parent.children.remove(n.name);
		touch(n.parent);
		forget(n);
		return 0;
	}

	/** path_dest: an existing folder (the node goes into it), a full new path, or a new name beside it. */
	private int copyOrMove(CloudStandIn.User user, String path, String dest, boolean move) {
		Node src = find(user, path);
		if (src == null) {
			return 102;
		}
		if (src.parent == null) {
			return 107;
		}
		Node destFolder;
		String name;
		Node d = dest.startsWith("/") ? find(user, dest) : null;
		if (d != null && d.dir) {
			destFolder = d;
			name = src.name;
		} else {
			String full = dest.startsWith("/") ? dest : src.parent.path() + "/" + dest;
			String[] parts = split(full);
			if (parts == null || parts.length == 0) {
				return 107;
			}
			destFolder = root(user);
			for (int i = 0; i < parts.length - 1 && destFolder != null; i++) {
				destFolder = destFolder.dir ? destFolder.children.get(parts[i]) : null;
			}
			name = parts[parts.length - 1];
		}
		if (destFolder == null || !destFolder.dir) {
			return 102;
		}
		if (destFolder.children.containsKey(name)) {
			return 103;
		}
		for (Node p = destFolder; p != null; p = p.parent) {
			if (p == src) {
				return 107; // into itself
			}
		}
		if (move) {
			src.parent.children.remove(src.name);
			touch(src.parent);
			src.name = name;
			src.revision++;
		} else {
			if (!src.dir && !src.cid.isEmpty() && usedSpace(user) + src.size > totalSpace()) {
				return 201;
			}
			src = copy(src, name, user.id);
		}
		src.parent = destFolder;
		destFolder.children.put(name, src);
		touch(destFolder);
		return 0;
	}

	/** add_file: a file node waiting for its bytes, or a status code. */
	private Object addFile(CloudStandIn.User user, String path, long size, boolean overwrite) {
		String[] parts = split(path);
		if (parts == null || parts.length == 0) {
			return 107;
		}
		Node old = find(user, path);
		if (old != null && (old.dir || !overwrite)) {
			return 103;
		}
		if (usedSpace(user) - (old != null ? old.size : 0) + size > totalSpace()) {
			return 201;
		}
		Node folder = makeFolders(user, parts, parts.length - 1);
		if (old != null) {
			folder.children.remove(old.name);
			forget(old);
		}
		Node n = new Node(parts[parts.length - 1], false, user.id, nextId());
		n.size = size;
		n.transactionId = CloudStandIn.randomHex(8);
		n.parent = folder;
		folder.children.put(n.name, n);
		mNodes.put(n.nodeId, n);
		touch(folder);
		return n;
	}

	// ---- plain HTTP: upload, download, share, thumbnail ----

	boolean serves(String path) {
		return path.equals("/upload") || path.startsWith("/file/") || path.startsWith("/share/")
				|| path.startsWith("/thumb/");
	}

	void handleHttp(HttpExchange ex, String path, String query, String method, byte[] body, String cookie)
			throws IOException {
		if (path.equals("/upload") && "POST".equals(method)) {
			int code = upload(CloudStandIn.parseForm(query).get("nodeid"), cookie, body);
			CloudStandIn.reply(ex, code, "text/plain", CloudStandIn.utf8(code == 200 ? "ok" : "refused"));
			return;
		}
		Node n;
		File blob;
		boolean thumb = path.startsWith("/thumb/");
		synchronized (this) {
			String[] parts = path.split("/");
			String id = parts.length > 2 ? parts[2] : "";
			n = path.startsWith("/share/") ? mShares.get(id) : mNodes.get(id);
			if (n == null || n.cid.isEmpty() || (thumb && !n.picture)) {
				CloudStandIn.reply(ex, 404, "text/plain", CloudStandIn.utf8("no such file"));
				return;
			}
			CloudStandIn.User owner = mCloud.userById(String.valueOf(n.owner));
			String xdriveId = CloudStandIn.cookieValue(cookie, "xdriveid");
			if (!path.startsWith("/share/") && (owner == null || !owner.xdriveId.equals(xdriveId))) {
				CloudStandIn.reply(ex, 403, "text/plain", CloudStandIn.utf8("xdriveid does not own this file"));
				return;
			}
			if (!thumb) {
				if (owner != null && owner.usedBandwidth + n.size > mCloud.mTotalBandwidth) {
					CloudStandIn.reply(ex, 509, "text/plain", CloudStandIn.utf8("bandwidth limit exceeded"));
					return;
				}
				if (owner != null) {
					owner.usedBandwidth += n.size;
				}
			}
			blob = n.blob;
		}
		if (thumb) {
			CloudStandIn.reply(ex, 200, "image/png", thumbnail(Files.readAllBytes(blob.toPath())));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, blob.length() == 0 ? -1 : mCloud.mChunkedDownloads ? 0 : blob.length());
		if (blob.length() > 0) {
			OutputStream os = ex.getResponseBody();
			Files.copy(blob.toPath(), os);
			os.close();
		}
	}

	/** The upload POST: the bytes of an added file, named by nodeid and transactionid. */
	private synchronized int upload(String nodeId, String cookie, byte[] body) throws IOException {
		if (nodeId == null) {
			nodeId = CloudStandIn.cookieValue(cookie, "nodeid");
		}
		Node n = nodeId == null ? null : mNodes.get(nodeId);
		if (n == null || !n.cid.isEmpty()) {
			return 404;
		}
		CloudStandIn.User owner = mCloud.userById(String.valueOf(n.owner));
		if (owner == null || !owner.xdriveId.equals(CloudStandIn.cookieValue(cookie, "xdriveid"))
				|| !n.transactionId.equals(CloudStandIn.cookieValue(cookie, "transactionid"))) {
			return 403;
		}
		if (body.length != n.size) {
			return 400;
		}
		File f = new File(store(), n.nodeId);
		Files.write(f.toPath(), body);
		n.blob = f;
		n.cid = sha1(body);
		n.gcid = n.cid;
		n.mtime = System.currentTimeMillis() / 1000;
		n.shareToken = CloudStandIn.randomHex(12);
		mShares.put(n.shareToken, n);
		n.picture = n.name.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)$")
				&& ImageIO.read(new ByteArrayInputStream(body)) != null;
		touch(n.parent);
		return 200;
	}

	private static byte[] thumbnail(byte[] picture) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
		double scale = Math.min(1.0, 160.0 / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(t, "png", out);
		return out.toByteArray();
	}

	// ---- the tree ----

	/** Bytes of the user's uploaded files. */
	synchronized long usedSpace(CloudStandIn.User user) {
		return sizeOf(root(user));
	}

	private long totalSpace() {
		synchronized (mCloud) {
			return mCloud.mTotalSpace;
		}
	}

	private Node root(CloudStandIn.User user) {
		Node root = mRoots.get(user.id);
		if (root == null) {
			root = new Node("", true, user.id, nextId());
			root.dcid = nextId();
			mRoots.put(user.id, root);
		}
		return root;
	}

	private Node find(CloudStandIn.User user, String path) {
		String[] parts = split(path);
		if (parts == null) {
			return null;
		}
		Node n = root(user);
		for (String p : parts) {
			n = n.dir ? n.children.get(p) : null;
			if (n == null) {
				return null;
			}
		}
		return n;
	}

	/** The folder of the first count names of parts, made where missing (as mkdir -p). */
	private Node makeFolders(CloudStandIn.User user, String[] parts, int count) {
		Node n = root(user);
		for (int i = 0; i < count; i++) {
			Node c = n.children.get(parts[i]);
			if (c == null) {
				c = new Node(parts[i], true, user.id, nextId());
				c.dcid = nextId();
				c.parent = n;
				n.children.put(c.name, c);
				touch(n);
			}
			n = c;
		}
		return n;
	}

	/** The names of an absolute path ("/" gives none); null if it is not one. */
	private static String[] split(String path) {
		if (path == null || !path.startsWith("/")) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.equals(".") || s.equals("..")) {
				return null;
			}
			if (!s.isEmpty()) {
				names.add(s);
			}
		}
		return names.toArray(new String[0]);
	}

	private void touch(Node folder) {
		folder.dcid = nextId();
		folder.revision++;
		folder.mtime = System.currentTimeMillis() / 1000;
	}

	private Node copy(Node src, String name, long owner) {
		Node c = new Node(name, src.dir, owner, nextId());
		c.size = src.size;
		c.cid = src.cid;
		c.gcid = src.gcid;
		c.blob = src.blob;
		c.picture = src.picture;
		c.transactionId = src.transactionId;
		if (c.dir) {
			c.dcid = nextId();
			for (Node child : src.children.values()) {
				Node cc = copy(child, child.name, owner);
				cc.parent = c;
				c.children.put(cc.name, cc);
			}
		} else {
			mNodes.put(c.nodeId, c);
			if (!c.cid.isEmpty()) {
				c.shareToken = CloudStandIn.randomHex(12);
				mShares.put(c.shareToken, c);
			}
		}
		return c;
	}

	private void forget(Node n) {
		mNodes.remove(n.nodeId);
		mShares.remove(n.shareToken);
		for (Node c : n.children.values()) {
			forget(c);
		}
	}

	private static long sizeOf(Node n) {
		if (!n.dir) {
			return n.cid.isEmpty() ? 0 : n.size;
		}
		long s = 0;
		for (Node c : n.children.values()) {
			s += sizeOf(c);
		}
		return s;
	}

	private void appendNode(StringBuilder sb, Node n, boolean withPath) {
		sb.append("<node");
		if (withPath) {
			sb.append(" path=\"").append(CloudStandIn.xml(n.path())).append('"');
		}
		sb.append(" type=\"").append(n.dir ? 2 : 1).append("\" name=\"").append(CloudStandIn.xml(n.name))
				.append("\" revision=\"").append(n.revision).append("\" size=\"").append(sizeOf(n))
				.append("\" has_props=\"false\"");
		if (n.dir) {
			int files = 0;
			for (Node c : n.children.values()) {
				files += c.dir ? 0 : 1;
			}
			sb.append(" dcid=\"").append(n.dcid).append("\" num_files=\"").append(files).append("\" num_dirs=\"")
					.append(n.children.size() - files).append("\"/>");
			return;
		}
		boolean up = !n.cid.isEmpty();
		String url = up ? FILE_HOST + "/file/" + n.nodeId + "/" + CloudStandIn.urlEncode(n.name).replace("+", "%20") : "";
		sb.append(" gcid=\"").append(n.gcid).append("\" cid=\"").append(n.cid).append("\" section=\"\" last_modified=\"")
				.append(n.mtime).append("\" url=\"").append(CloudStandIn.xml(url)).append("\" icon=\"\" has_thumbnail=\"")
				.append(n.picture).append("\" share_url=\"").append(up ? FILE_HOST + "/share/" + n.shareToken : "")
				.append("\" thumbnail_url=\"").append(n.picture ? FILE_HOST + "/thumb/" + n.nodeId : "")
				.append("\" status=\"").append(up ? 0 : 1).append("\"/>");
	}

	private String nextId() {
		return String.valueOf(++mSeq);
	}

	private File store() throws IOException {
		if (mStore == null) {
			mStore = Files.createTempDirectory("cloud-stand-in").toFile();
		}
		return mStore;
	}

	synchronized void deleteStore() {
		if (mStore != null) {
			File[] files = mStore.listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			mStore.delete();
		}
	}

	private static String sha1(byte[] b) {
		try {
			return CloudStandIn.hex(MessageDigest.getInstance("SHA-1").digest(b)).toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
