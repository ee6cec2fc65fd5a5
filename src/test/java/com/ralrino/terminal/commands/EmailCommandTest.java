/*
 * Runs the terminal as a child process and sends it an email command for a one-byte recording
 * file. It then checks that the answer names an .eml file whose text holds both the title and the
 * comment.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.TerminalProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EmailCommandTest {

    /** An .eml next to the recording, with the title and the comment. */
    @Test
    public void writesEml() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(false)) {
            File audio = new File(tp.root, "records/Call 1.mp3");
            audio.getParentFile().mkdirs();
            Files.write(audio.toPath(), new byte[] {1});
            // The command is the word email followed by a JSON object; type and upload are sent as
            // well but not checked.
            tp.send("email " + new JSONObject().put("title", "Title 7").put("type", "Audio").put("comment", "Comment 8")
                    .put("upload", new JSONArray().put("chat")).put("filePath", audio.getPath()));
            File eml = new File(tp.await("[ok]: email").getString("filePath"));
            String text = new String(Files.readAllBytes(eml.toPath()), StandardCharsets.UTF_8);
            assertTrue(eml.getName().endsWith(".eml"));
            assertTrue(text.contains("Title 7") && text.contains("Comment 8"));
        }
    }
}
