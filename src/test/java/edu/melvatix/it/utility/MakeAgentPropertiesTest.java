/*
 * Exercises the agent-properties builder end to end on the example inputs, then checks that bad
 * input makes its steps report failure instead of exiting. The full run goes through doit with the
 * template, output path, virtual-hosts map, enforced URL list and two ports. The output is then
 * read back with readAmConfigFile to check values, block order and key order. The failure test
 * drives the steps one at a time in the order readAmConfigFile, readVirualHostMap, readList,
 * fixProperties and checkStuffAfter. It sets enforcedUrlList and inputProperties on the maker
 * directly, because the later checks read those fields.
 */
package edu.melvatix.it.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakeAgentPropertiesTest
{
    /**
     * Key prefix shared by most checked properties; the login URL key is the one checked here
     * without it.
     */
    private static final String PREFIX = "com.sun.am.policy.agents.config.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the lines as ISO-8859-1, the same charset the output is decoded with, into a new file
     * that the rule deletes after each test, and returns the file's path.
     */
    private String write(String name, String... lines) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return file.getPath();
    } // end of write

    @Test
    public void doitRebuildsTheExampleProperties() throws Exception
    {
        String output = new File(folder.getRoot(), "AMAgent.properties").getPath();
        new MakeAgentProperties().doit(new String[]
        { "example/AMAgent.properties", output, "example/virtual-hosts.map", "example/enforced-urls.txt", "80", "443" });
        String text = new String(Files.readAllBytes(new File(output).toPath()), StandardCharsets.ISO_8859_1)
                .replace("\r\n", "\n");
        // The indexOf checks require the default-host block, then the rebuilt map, then the login
        // block, each under its comment line; a missing block gives -1 and fails the ordering
        // test.
        int defaultAt = text.indexOf("# Host name used when a request names none.\n" + PREFIX + "fqdn.default = www.example.edu\n");
        int mapAt = text.indexOf("# Rebuilt from the virtual-hosts map.\n" + PREFIX + "fqdn.map = \\\n");
        int loginAt = text.indexOf("# Where the agent sends users to log in.\n");
        assertTrue(text, defaultAt > 0 && mapAt > defaultAt && loginAt > mapAt);

        Set<String> names = new LinkedHashSet<String>();
        // The LinkedHashSet collects key names in file order, which the list comparison below
        // depends on.
        Properties read = new MakeAgentProperties().readAmConfigFile(output, false, names,
                new HashMap<String, List<String>>());
        assertEquals("http://www.example.edu:80/public/* http://www.example.edu:443/public/*"
                + " https://www.example.edu:80/login.html https://www.example.edu:443/login.html"
                + " http://intranet.example.edu:8080/status*", read.getProperty(PREFIX + "notenforced_list"));
        // The map written over continued lines reads back as one comma-separated value.
        assertEquals("valid1|example.edu,valid2|intranet.example.edu,valid3|www.example.edu",
                read.getProperty(PREFIX + "fqdn.map"));
        assertEquals("https://login.example.edu:443/amserver/UI/Login",
                read.getProperty("com.sun.am.policy.am.login.url"));
        assertEquals(Arrays.asList(PREFIX + "fqdn.default", PREFIX + "fqdn.map", PREFIX + "notenforced_list",
                "com.sun.am.policy.am.login.url", PREFIX + "debug.level"), new ArrayList<String>(names));

        // A trailing continuation backslash on the last line must not drop the value: the text
        // before it, including its trailing space, is kept as "x ".
        Properties ended = new MakeAgentProperties().readAmConfigFile(write("ends-continued.properties", "a.b = c", "d.e = x \\"),
                false, new LinkedHashSet<String>(), new HashMap<String, List<String>>());
        assertEquals("x ", ended.getProperty("d.e"));
    } // end of doitRebuildsTheExampleProperties

    @Test
    public void badVirtualHostMapsFailTheRead() throws Exception
    {
        MakeAgentProperties maker = new MakeAgentProperties();
        // Each map must be rejected: a line with only a host, a line with an extra star field, and
        // two hosts with the same second field.
        assertFalse(maker.readVirualHostMap(write("one-word.map", "www.example.edu")));
        assertFalse(maker.readVirualHostMap(write("bad-mark.map", "www.example.edu web *")));
        assertFalse(maker.readVirualHostMap(write("no-primary.map", "a.example.edu t1", "b.example.edu t1")));
    } // end of badVirtualHostMapsFailTheRead

    @Test
    public void badInputFailsWithoutExit() throws Exception
    {
        MakeAgentProperties maker = new MakeAgentProperties();
        Map<String, List<String>> comments = new HashMap<String, List<String>>();
        // A line with no name/value separator makes the read return null instead of stopping the
        // program.
        assertNull(maker.readAmConfigFile(write("no-name.properties", "just a value"), false,
                new LinkedHashSet<String>(), comments));

        // An ftp URL in the enforced list makes checkStuffBefore return false.
        maker.enforcedUrlList = maker.readList(write("ftp.txt", "http://www.example.edu/*", "ftp://www.example.edu/"), "URLs");
        assertFalse(maker.checkStuffBefore());

        // Input without fqdn.default still lets map reading and fixing succeed, so the failure
        // only shows up in checkStuffAfter.
        maker.inputProperties = maker.readAmConfigFile(write("no-default.properties", "a.b = c"), false,
                new LinkedHashSet<String>(), comments);
        assertTrue(maker.readVirualHostMap("example/virtual-hosts.map"));
        maker.enforcedUrlList = maker.readList("example/enforced-urls.txt", "URLs");
        assertTrue(maker.fixProperties(new int[] { 80 }));
        assertFalse(maker.checkStuffAfter());
    } // end of badInputFailsWithoutExit
} // end of class MakeAgentPropertiesTest
