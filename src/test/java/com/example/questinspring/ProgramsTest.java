/*
 * Runs each program's main end to end and checks what it leaves behind: the rule text on standard
 * output, or the rows in output/mapFormat.json. Before each test the JSON file is deleted, so
 * every check reads output written by its own run. The prod tests first copy their inputs into
 * /app/db. mapFormat then parses the file and sorts it by fid before the result is compared with
 * the expected rows.
 */
package com.example.questinspring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each program through its main, as its README start command does. */
class ProgramsTest {
    /**
     * Expected rows for both flagging programs. Jackson reads small JSON numbers as Integer, so
     * these int literals compare equal, and Map equality ignores key order.
     */
    private static final List<Map<String, Object>> FLAGGED = List.of(
            Map.of("fid", 1, "year", 2023, "quarter", 1),
            Map.of("fid", 5, "year", 2023, "quarter", 2));

    @BeforeEach
    void removeEarlierOutput() throws Exception {
        // Without this, a run that writes nothing would still pass by reading an earlier test's
        // file.
        Files.deleteIfExists(Path.of("output/mapFormat.json"));
    }

    @Test
    void riskVATDevPrintsTheRule() throws Exception {
        // Standard output is captured into a buffer and restored in finally, so a throwing main
        // cannot leave System.out redirected for later tests.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RiskVATDev.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The file's lines are joined with no separator, so the match expects the rule printed
        // without its line breaks.
        String rule = String.join("", Files.readAllLines(Path.of("src/main/resources/testdata/rule.json")));
        assertTrue(printed.toString("UTF-8").contains(rule));
    }

    /** Runs RiskVATDev from a copy of the built classes in a folder whose path holds a space. */
    @Test
    void riskVATDevFindsTheRuleInAFolderWithASpace(@TempDir Path tmp) throws Exception {
        // The built classes are copied under a folder named "with space", so its URL carries an
        // encoded space.
        Path classes = tmp.resolve("with space");
        FileUtils.copyDirectory(new File("target/classes"), classes.toFile());
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class except RiskVATDev still loads parent-first; only RiskVATDev is
                // defined from the copy.
                if (!name.equals(RiskVATDev.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Reuses an already defined class, because defining the same name twice in one
                // loader throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            @Override
            public URL getResource(String name) {
                // Skips the parent, so resources looked up through this loader resolve only inside
                // the copied folder.
                return findResource(name);
            }
        }) {
            // The test passes if main returns without throwing. The cast to Object passes the
            // empty array as the single argument instead of spreading it as varargs.
            loader.loadClass(RiskVATDev.class.getName()).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
        }
    }

    @Test
    void riskUniversalDevWritesTheFlaggedRows() throws Exception {
        RiskUniversalDev.main(new String[0]);
        assertEquals(FLAGGED, mapFormat());
    }

    @Test
    void riskVATProdWritesTheFlaggedRows() throws Exception {
        fillAppDb();
        RiskVATProd.main(new String[0]);
        assertEquals(FLAGGED, mapFormat());
    }

    @Test
    void riskUniversalProdWritesTheOutputColumns() throws Exception {
        fillAppDb();
        RiskUniversalProd.main(new String[0]);
        assertEquals(List.of(
                Map.of("fid", 1, "year", 2023, "quarter", 1, "loss", 1000),
                Map.of("fid", 5, "year", 2023, "quarter", 2, "loss", 1000)), mapFormat());
    }

    /** The README's /app/db step. */
    private static void fillAppDb() throws Exception {
        // This is an absolute path at the filesystem root, so the test needs write access there.
        Path appDb = Files.createDirectories(Path.of("/app/db"));
        for (String file : List.of("db/db.properties", "testdata/rule.json",
                "testdata/vsa_nd_nds_r1.tsv", "testdata/vsa_nd_nds_r3.tsv")) {
            Path source = Path.of("src/main/resources", file);
            // Files land flat under their bare names, and reruns overwrite them.
            Files.copy(source, appDb.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static List<Map<String, Object>> mapFormat() throws Exception {
        List<Map<String, Object>> rows = new ObjectMapper().readValue(new File("output/mapFormat.json"),
                new TypeReference<List<Map<String, Object>>>() {
                });
        // Sorting by fid removes any dependence on the order of rows in the file. The cast assumes
        // fid was parsed as Integer.
        rows.sort(Comparator.comparing(row -> (Integer) row.get("fid")));
        return rows;
    }
}
