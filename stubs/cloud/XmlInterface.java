/*
 * Part of the stand-in for the app's cloud servers (not the real service): the XML protocol on
 * /wireless_interface_{walkbox,netdisk,memo,timeline,trans}. The app posts
 * <Walkbox><Command type="x_req"><Request attrs>children</Request></Command></Walkbox>
 * encrypted with AES/ECB/PKCS5 keyed by the MD5 bytes of its account session id
 * (tools.DataLoader.loadURLByPostAES); the reply goes back encrypted the same way as
 * <Walkbox><Command type="y_resp" status message><Response attrs>children</Response></Command></Walkbox>,
 * where y_resp is the type the app's parser for that request reads.
 */
package cloud;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlInterface {

	/** What one request answers: the Command status and message, the Response attributes and children. */
	static class Reply {
		int status = 0;
		String message = "";
		final StringBuilder attrs = new StringBuilder();
		final StringBuilder body = new StringBuilder();

		Reply attr(String name, Object value) {
			attrs.append(' ').append(name).append("=\"").append(CloudStandIn.xml(String.valueOf(value))).append('"');
			return this;
		}

		Reply fail(int status, String message) {
			this.status = status;
			this.message = message;
			return this;
		}
	}

	/** The reply type each request's parser reads, where it is not the request's own. */
	private static final Map<String, String> REPLY_TYPES = new HashMap<String, String>();
	static {
		REPLY_TYPES.put("stat_req", "list_resp"); // stat.StatParser
		REPLY_TYPES.put("list_batch_req", "commit_resp"); // record ListBatchParser
		REPLY_TYPES.put("stat_netdisk_batch_req", "commit_resp"); // record.stat.StatParser
		REPLY_TYPES.put("commit_batch_req", "commit_resp"); // BatchCommitParser
	}

	private final CloudStandIn mCloud;
	private final Map<String, Long> mWalkboxSessions = new HashMap<String, Long>();
	private final Timeline mTimeline;

	XmlInterface(CloudStandIn cloud) {
		mCloud = cloud;
		mTimeline = new Timeline(cloud);
	}

	/** Answers one POST to /wireless_interface_{iface}; the reply bytes are encrypted if the request was. */
	byte[] handle(String iface, byte[] body, String cookie) {
		byte[] key = null;
		String text = CloudStandIn.utf8(body).trim();
		if (!text.startsWith("<")) {
			// encrypted: the key is the MD5 of the account session the cookie names, else of any live one
			text = null;
			List<String> sessions = new ArrayList<String>();
			sessions.add(CloudStandIn.cookieValue(cookie, "sessionid"));
			sessions.addAll(mCloud.accountSessions());
			for (String s : sessions) {
				if (s == null) {
					continue;
				}
				byte[] plain = aes(Cipher.DECRYPT_MODE, CloudStandIn.md5Bytes(s), body);
				if (plain != null && CloudStandIn.utf8(plain).trim().startsWith("<")) {
					key = CloudStandIn.md5Bytes(s);
					text = CloudStandIn.utf8(plain).trim();
					break;
				}
			}
			if (text == null) {
				return envelope("unknown_resp", new Reply().fail(403, "no session decrypts this request"));
			}
		}
		String type;
		Reply reply;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(CloudStandIn.utf8(text)));
			Element command = (Element) doc.getElementsByTagName("Command").item(0);
			Element request = (Element) command.getElementsByTagName("Request").item(0);
			type = command.getAttribute("type");
			reply = dispatch(iface, type, request);
		} catch (Exception e) {
			// not well-formed (an unescaped path, say): answer with the type the text names
			Matcher m = Pattern.compile("type=\"(\\w+)\"").matcher(text);
			type = m.find() ? m.group(1) : "unknown_req";
			reply = new Reply().fail(400, "bad request: " + e.getMessage());
		}
		String replyType = REPLY_TYPES.containsKey(type) ? REPLY_TYPES.get(type) : type.replaceAll("_req$", "") + "_resp";
		byte[] out = envelope(replyType, reply);
		return key == null ? out : aes(Cipher.ENCRYPT_MODE, key, out);
	}

	private Reply dispatch(String iface, String type, Element req) {
		Reply r = new Reply();
		if ("login_req".equals(type)) {
			return login(req, r);
		}
		// every other request names a walkbox session of its user
		CloudStandIn.User user;
		synchronized (this) {
			Long id = mWalkboxSessions.get(req.getAttribute("sessionid"));
			user = id == null ? null : mCloud.userById(String.valueOf(id));
		}
		if (user == null || !String.valueOf(user.id).equals(req.getAttribute("userid"))) {
			return r.fail(403, "session expired");
		}
		switch (type) {
		case "logout_req":
			synchronized (this) {
				mWalkboxSessions.remove(req.getAttribute("sessionid"));
			}
			return r;
		case "account_req":
			return account(user, r);
		case "list_req":
			return mCloud.mNetdisk.list(user, req, r);
		case "stat_req":
			return mCloud.mNetdisk.stat(user, req, r);
		case "commit_req":
			return mCloud.mNetdisk.commit(user, req, r);
		case "commit_batch_req":
			return mTimeline.commitBatch(user, req, r);
		case "list_batch_req":
			return mTimeline.listBatch(user, req, r);
		case "stat_netdisk_batch_req":
			return mTimeline.statBatch(user, req, r);
		case "commit_login_dev_req":
			return mTimeline.commitDev(user, req, r);
		case "list_login_dev_req":
			return mTimeline.listDev(user, req, r);
		case "commit_trans_file_req":
			return mTimeline.commitTransit(user, req, r);
		case "list_trans_file_req":
			return mTimeline.listTransit(user, req, r);
		default:
			return r.fail(501, type + " on " + iface + " is not served by the stand-in yet");
		}
	}

	/** Ends every walkbox session, as a server restart would: later requests get status 403. */
	synchronized void expireSessions() {
		mWalkboxSessions.clear();
	}

	/** login_req: the login_key is the account session from the account login. */
	private Reply login(Element req, Reply r) {
		CloudStandIn.User user = mCloud.userOfSession(req.getAttribute("login_key"));
		if (user == null || !String.valueOf(user.id).equals(req.getAttribute("userid"))) {
			return r.fail(403, "login_key is not a session of this user");
		}
		String session = CloudStandIn.randomHex(16);
		synchronized (this) {
			mWalkboxSessions.put(session, user.id);
		}
		return r.attr("sessionid", session);
	}

	private Reply account(CloudStandIn.User user, Reply r) {
		long totalSpace, totalBandwidth;
		synchronized (mCloud) {
			totalSpace = mCloud.mTotalSpace;
			totalBandwidth = mCloud.mTotalBandwidth;
		}
		r.attr("cookie", user.xdriveId).attr("total_space", totalSpace)
				.attr("used_space", mCloud.mNetdisk.usedSpace(user)).attr("is_vip", false)
				.attr("ref_page", "http://netdisk.example/account?userid=" + user.id)
				.attr("total_bandwidth", totalBandwidth).attr("used_bandwidth", user.usedBandwidth);
		r.body.append("<vip level=\"0\" is_year=\"false\" expire=\"\"/>");
		return r;
	}

	private static byte[] envelope(String type, Reply r) {
		String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Walkbox version=\"1.0\"><Command type=\"" + type
				+ "\" status=\"" + r.status + "\" message=\"" + CloudStandIn.xml(r.message) + "\"><Response" + r.attrs
				+ ">" + r.body + "</Response></Command></Walkbox>";
		return CloudStandIn.utf8(s);
	}

	/** The app's Util.aesEncrypt/aesDecrypt: Cipher "AES" (ECB, PKCS5) with the 16 MD5 bytes. */
	static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/** The element children of a request (its action or node elements). */
	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
