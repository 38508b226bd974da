package com.cyvolio.fastpass.task.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.Util;

@RunWith(RobolectricTestRunner.class)
public class CommandXMLParserTest {

	/** The receiver reads back the send_file_req that the sender's handshake posts. */
	@Test
	public void serverReadsTheSendersHandshake() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[300]);
		out.close();
		FilesReqInfo.FileInfo info = new FilesReqInfo.FileInfo();
		info.mName = "a.jpg";
		info.mCatolog = "IMAGE";
		info.mUrl = file.getPath();
		info.mFileSize = file.length();
		List<FilesReqInfo.FileInfo> files = new ArrayList<FilesReqInfo.FileInfo>();
		files.add(info);

		String xml = CmdSendFileReqParser.buildXmlOfHandshake(files, 0);
		CommandInfo cmd = (CommandInfo) new XMLLoader(new CommandXMLParser()).parse(xml);

		assertEquals(CommandInfo.CMD_TYPE_SEND_FILE_REQ, cmd.mCmdStr);
		FilesReqInfo req = (FilesReqInfo) cmd.mCmdObj;
		assertEquals(1, req.mFileNum);
		assertEquals(300, req.mTotalSize);
		FilesReqInfo.FileInfo got = req.mFileList.get(0);
		assertEquals("a.jpg", got.mName);
		assertEquals("/IMAGE/a.jpg", got.mUrl);
		assertEquals(300, got.mFileSize);
		assertEquals(Util.creatFileCid(file.getPath()), got.mCid);
		assertEquals(40, got.mCid.length());
	}
}
