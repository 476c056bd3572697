package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.SignableDoc;

/**
 * Container jobs, run in the started program through its DocumentHandler and tasks.
 */
class ContainersTest {

	@TempDir
	Path dir;

	@Test
	void startPageFilesBecomeNewContainer() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "first").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "second").toFile();
		DocumentHandler handler = AppHarness.start().getContent().getDocumentController();
		SignableDoc doc = AppHarness.onFx(() -> {
			handler.openFiles(List.of(a, b));
			SigningActions.signDocuments(handler, false);
			return handler.getDocument();
		});
		assertTrue(doc instanceof Edoc2SignableDoc, String.valueOf(doc));
		assertEquals(2, doc.getFileCount());
	}
}
