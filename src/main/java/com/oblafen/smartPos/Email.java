package com.oblafen.smartPos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends a mail through the SMTP server that JavaMail's standard properties name (mail.smtp.host,
 * mail.smtp.port, mail.from). The message is JSON: {"to":..., "subject":..., "text":...}.
 */
public class Email {

	public void send(String message) {
		try {
			JsonObject json = JsonParser.parseString(message).getAsJsonObject();
			MimeMessage mail = new MimeMessage(Session.getInstance(System.getProperties()));
			mail.setFrom();
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(json.get("to").getAsString()));
			mail.setSubject(json.get("subject").getAsString(), "UTF-8");
			mail.setText(json.get("text").getAsString(), "UTF-8");
			Transport.send(mail);
			Main.log("Email sent to " + json.get("to").getAsString());
		} catch (Exception e) {
			Main.log("Error sending email: " + e.getMessage());
		}
	}
}
