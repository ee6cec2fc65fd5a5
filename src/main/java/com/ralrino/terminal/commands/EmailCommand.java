/*
 * Turns a request into an email draft saved to a file. The first MIME part is HTML holding the
 * request comment when chat upload is chosen, followed by the uploaded media and, when chosen,
 * each snapshot as attachments. The file is written and then opened with the system's default
 * handler. One EMAIL_ANSWER response carrying the process id, the file path and any error keys is
 * sent from the finally block in every case.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.terminal.Context;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailCommand extends Command {
	public static final String CONTENT_TYPE = "text/html; charset=utf-8";
	private static final Logger LOGGER = Logger.getLogger(EmailCommand.class);
	
	public EmailCommand(Context context) {
		super(context);
	}
	
	/**
	 * Empty; the work is done in process.
	 */
	public void execute () {
	}
	
	protected void process(Request request) {
		Response response = say(EMAIL_ANSWER);
		response.addFrom(request, Context.PROCESS_ID);
		
		try {
			// The session is used only to build the message; nothing here sends it.
			Session session = Session.getInstance(System.getProperties());
			MimeMessage mimeMessage = new MimeMessage(session);
			MimeBodyPart commentBodyPart = new MimeBodyPart();
			List<String> upload = request.getUploads();
			File emlFile = getEmailFile(request);
			Multipart multipart = new MimeMultipart();
			File uploadFile = request.getUploadMedia();
			// Without a chat upload the body part is still added with empty text, so the message
			// starts with a body before any attachments.
			commentBodyPart.setContent(upload.contains(Context.CHAT_UPLOAD) ? request.getComment() : "", CONTENT_TYPE);
			multipart.addBodyPart(commentBodyPart);
			
			// A null media file means only snapshots, if chosen, are attached.
			if (uploadFile != null) {
				MimeBodyPart uploadBodyPart = new MimeBodyPart();
				
				uploadBodyPart.attachFile(uploadFile);
				multipart.addBodyPart(uploadBodyPart);
			}
			 
			if (upload.contains(Context.SNAPSHOTS_UPLOAD)) {
				for (File snapshotFile: request.getSnapshots()) {
					MimeBodyPart snapshotBodyPart = new MimeBodyPart();
					
					snapshotBodyPart.attachFile(snapshotFile);
					multipart.addBodyPart(snapshotBodyPart);
				}
			}
			
			mimeMessage.setContent(multipart);
			mimeMessage.setSubject(request.getTitle());
			
			// The parent folder is created first because the output stream cannot create missing
			// folders.
			if (!emlFile.getParentFile().exists()) {
				emlFile.getParentFile().mkdirs();
			}
			
			// The stream is closed before the path is reported and the file is opened.
			try (FileOutputStream emlStream = new FileOutputStream(emlFile)) {
				mimeMessage.writeTo(emlStream);
			}
			response.add(Context.FILE_PATH, emlFile.getCanonicalPath());
			
			// open after save 
			try {
				// A failure to open adds only an error key; the path is already in the response.
				Desktop.getDesktop().open(emlFile);
			} catch (IOException e) {
				response.addError("#error.file-association");
				LOGGER.error("Can't find associated email client", e);
			}
		} catch (Exception e) {
			// Any failure while building or writing the message appends the exception text to the
			// error key.
			response.addError("#error.email.create:" + e);
			LOGGER.error("Can't create email message", e);
		} finally {
			response.send();
		}
	}
	
	/**
	 * Non-snapshot requests pass the request file path through FileHelper.changeExtension with the
	 * email extension. Snapshots use the store folder plus the snapshot folder's name: folder
	 * snap1 gives the store folder + "snap1" + the extension, so getStoreFolder must end with a
	 * separator.
	 */
	private File getEmailFile(Request request) {
		File emailFile;
		
		if (!request.getType().equals(Context.SNAPSHOT_TYPE)) {
			emailFile = new File(FileHelper.changeExtension(request.getFilePath(), Constant.EMAIL_FILE_EXTENSION));
		} else {
			File snapFolder = FileHelper.getSnapFolder(request.getFilePath());
			String filePath = Settings.getStoreFolder() + snapFolder.getName() + Constant.EMAIL_FILE_EXTENSION;
			emailFile = new File(filePath);
		}
		
		return emailFile;
	}
}
