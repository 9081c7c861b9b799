/*
 * Tests the document extraction action against the OCR stub, which reads the file at the given
 * path as UTF-8 text on a background thread. Each test writes a file into a temporary folder and
 * calls complexDocExtract with fileUrl and timeout params. It then checks the status, text and
 * progress in the returned map, the exceptions for bad requests and for a slow task, and how
 * getFilePath picks the path out of a URL.
 */
package kd.tmc.tgptas.mservice.gpt.billcr.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocExtractActionTest {
    /**
     * Two scripts, an empty line and a trailing newline, so the tests see that the text comes back
     * unchanged.
     */
    private static final String TEXT = "第一行 line one\n第二行\n\n| a | b |\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DocExtractAction action = new DocExtractAction();

    private String writeDoc() throws IOException {
        File file = folder.newFile("doc.txt");
        Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * A null timeout is put in as it stands, so those calls run on whatever timeout the action
     * uses when none is given.
     */
    private Map<String, String> extract(String fileUrl, String timeout) {
        Map<String, String> params = new HashMap<>();
        params.put("fileUrl", fileUrl);
        params.put("timeout", timeout);
        return action.invokeAction("complexDocExtract", params);
    }

    @Test
    public void extractsTheTextOfTheFileInTheUrlQuery() throws IOException {
        // The path parameter follows another query parameter, so only the value after path= may be
        // taken as the file.
        Map<String, String> result = extract("http://files.local/get?id=7&path=" + writeDoc(), null);
        assertEquals("success", result.get("status"));
        assertEquals(TEXT, result.get("docContent"));
        assertEquals("100", result.get("progress"));
    }

    @Test
    public void numericFileUrlIsTheFirstAttachmentOfThatPlatformFile() throws IOException {
        // A numeric fileUrl is taken as the id of a gai_file record; save assigns the id, and the
        // file's URL sits in that record's attachmentpanelap panel.
        DynamicObject gaiFile = TmcDataServiceHelper.newDynamicObject("gai_file");
        TmcDataServiceHelper.save(new DynamicObject[]{gaiFile});
        Object id = gaiFile.get("id");
        AttachmentServiceHelper.upload("gai_file", id, "attachmentpanelap",
                Collections.singletonList(Collections.singletonMap("url", "https://files.local/a?path=" + writeDoc())));
        Map<String, String> result = extract(String.valueOf(id), "30");
        assertEquals("success", result.get("status"));
        assertEquals(TEXT, result.get("docContent"));
    }

    @Test
    public void requestErrorsThrowAndAnUnreadableFileIsAnErrorStatus() {
        // An empty fileUrl is rejected with an exception rather than an error status.
        assertEquals("fileUrl param is required",
                assertThrows(KDBizException.class, () -> extract("", null)).getMessage());
        // No gai_file record: nothing is sent to the service.
        assertEquals("no attachment found for fileUrl 42",
                assertThrows(KDBizException.class, () -> extract("42", null)).getMessage());
        // A plain path to a missing file does reach the service; its task ends in error, and the
        // action returns that status without throwing.
        Map<String, String> result = extract(new File(folder.getRoot(), "missing.txt").getPath(), null);
        assertEquals("error", result.get("status"));
        assertNull(result.get("docContent"));
    }

    @Test
    public void aTaskSlowerThanTheTimeoutThrows() throws IOException {
        // The stub waits 20000 ms before reading, far longer than the timeout of 1 given below.
        // The property is process-wide, so it is cleared in finally to keep other tests fast.
        System.setProperty("ocr.stub.delayMs", "20000");
        try {
            String path = writeDoc();
            assertEquals("文件解析超时，请检查后重试。",
                    assertThrows(KDBizException.class, () -> extract(path, "1")).getMessage());
        } finally {
            System.clearProperty("ocr.stub.delayMs");
        }
    }

    @Test
    public void filePathIsTakenFromAnHttpQueryOnly() {
        // Only an http URL is searched for path=; without that parameter the result is empty, and
        // a plain path is returned unchanged.
        assertEquals("/f/x.pdf", action.getFilePath("http://h/d?a=1&path=/f/x.pdf"));
        assertEquals("", action.getFilePath("http://h/d?a=1"));
        assertEquals("", action.getFilePath("http://h/d"));
        assertEquals("/f/x.pdf", action.getFilePath("/f/x.pdf"));
    }

    @Test
    public void otherActionsGiveNull() {
        // An action name other than complexDocExtract gives null.
        assertNull(action.invokeAction("extract", Collections.singletonMap("fileUrl", "/f/x.pdf")));
    }
}
