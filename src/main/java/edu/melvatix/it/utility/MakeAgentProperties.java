/*
 * Generates an agent properties file. It reads a base properties file in its own line format,
 * keeping key order and comments, then reads a virtual host map and a list of URLs. It rewrites
 * two properties from them, checks that the required values are present, and writes the file back
 * out with long values split across continuation lines. doit runs these steps in a fixed order,
 * and any failure ends the process with status -1. The readers share state with fixProperties
 * through instance fields: the host map reader fills anyNameSet and the URL reader fills
 * enforcedUrlList. Diagnostics go through generic_message, which prints each line to standard
 * output with a "# [level]" prefix and also logs it when a logger is set.
 */
package edu.melvatix.it.utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakeAgentProperties
{
    /**
     * The base properties read by readAmConfigFile in doit; fixProperties overwrites two entries
     * in it and checkStuffAfter validates it, so it must be set before either runs.
     */
    protected Properties inputProperties = null;
    /**
     * Raw lines of the URL list file in file order, with comment and blank lines removed; the
     * empty default lets checkStuffBefore and buildEnforcedList iterate without a null check.
     */
    protected List<String> enforcedUrlList = Collections.emptyList();
    /**
     * Patterns built by buildEnforcedList, one per URL per port; the list is rebuilt from scratch
     * on each call and joined with spaces into the not-enforced list.
     */
    protected List<String> cookedUrlList = Collections.emptyList();
    /**
     * Maps each primary server name to its unmodifiable alias set, built by readVirualHostMap; the
     * map itself is made unmodifiable once built.
     */
    protected Map<String, Set<String>> serverNameToAliasSetMap = Collections.emptyMap();
    /**
     * Sorted set of primary server names, also made unmodifiable at the end of readVirualHostMap.
     */
    protected Set<String> serverNameSet = Collections.emptySet();
    /**
     * Every lowercased host name seen in the virtual host map, primary or alias, in sorted order;
     * readVirualHostMapProcessLine adds to it directly and fixProperties numbers its entries.
     */
    protected Set<String> anyNameSet = Collections.emptySet();
    /**
     * Counts the first lines written by writeValueLine, one per property; writeAmConfigFile resets
     * it to zero at the start of each write.
     */
    int firstLineCount = 0;

    /**
     * message is a plain alias for info_message. Each level pair below passes a numeric level, a
     * tag printed in the output prefix, and the java.util.logging level used both to filter and to
     * log.
     */
    public void message(String text)
    {
        info_message(text);
    } // end of message

    public void message(String text, Throwable e)
    {
        info_message(text, e);
    } // end of message

    public void info_message(String text)
    {
        generic_message(text, 0, "info", Level.INFO);
    } // end of info_message

    public void info_message(String text, Throwable e)
    {
        generic_message(text, e, 0, "info", Level.INFO);
    } // end of info_message

    public void warning_message(String text)
    {
        generic_message(text, 1, "warn", Level.WARNING);
    } // end of warning_message

    public void warning_message(String text, Throwable e)
    {
        generic_message(text, e, 1, "warn", Level.WARNING);
    } // end of warning_message

    public void error_message(String text)
    {
        generic_message(text, 2, "error", Level.SEVERE);
    } // end of error_message

    public void error_message(String text, Throwable e)
    {
        generic_message(text, e, 2, "error", Level.SEVERE);
    } // end of error_message

    /**
     * The debug levels map to FINE, FINER and FINEST, which sit below the default showlevel of
     * INFO, so these print nothing unless showlevel is lowered.
     */
    public void debug_message(String text)
    {
        generic_message(text, -1, "debug", Level.FINE);
    } // end of debug_message

    public void debug_message(String text, Throwable e)
    {
        generic_message(text, e, -1, "debug", Level.FINE);
    } // end of debug_message

    public void debug2_message(String text)
    {
        generic_message(text, -2, "debug2", Level.FINER);
    } // end of debug2_message

    public void debug2_message(String text, Throwable e)
    {
        generic_message(text, e, -2, "debug2", Level.FINER);
    } // end of debug2_message

    public void debug3_message(String text)
    {
        generic_message(text, -3, "debug3", Level.FINEST);
    } // end of debug3_message

    public void debug3_message(String text, Throwable e)
    {
        generic_message(text, e, -3, "debug3", Level.FINEST);
    } // end of debug3_message

    /**
     * Optional logger; while it stays null, messages go only to standard output.
     */
    protected Logger logger = null;

    /**
     * Renders the full stack trace into a string so generic_message can print it line by line; if
     * that fails, it logs the failure and returns an empty string.
     */
    protected String stackTraceToString(Throwable e)
    {
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.close();
            return sw.toString();
        } catch (Throwable foo)
        {
            error_message("stackTraceToString died with " + foo.toString());
            return ("");
        } // end of catch
    } // end of stackTraceToString

    /**
     * Output threshold: messages whose level's intValue is below it are dropped, so with INFO,
     * warnings and errors show and the debug levels do not.
     */
    protected Level showlevel = Level.INFO;

    /**
     * Compares the numeric level values: FINE is 500 and INFO is 800, so debug_message is
     * suppressed under the default threshold, while SEVERE at 1000 passes.
     */
    protected boolean shouldShow(Level utilLevel)
    {
        return (utilLevel.intValue() >= showlevel.intValue());
    } // end of shouldShow

    /**
     * Prints the text and then, when a throwable is given, its stack trace at the same level; the
     * level check comes first, so a filtered message never reaches the trace step.
     */
    protected void generic_message(String text, Throwable e, int level, String levelTag, Level utilLevel)
    {
        if (!shouldShow(utilLevel))
            return;
        generic_message(text, level, levelTag, utilLevel);
        if (e != null)
            generic_message_trace(e, level, levelTag, utilLevel);
    } // end of generic_message

    protected void generic_message_trace(Throwable e, int level, String levelTag, Level utilLevel)
    {
        String text = stackTraceToString(e);
        if (!shouldShow(utilLevel))
            return;
        generic_message(text, level, levelTag, utilLevel);
    } // end of generic_message_trace

    /**
     * Prints each line of the text separately so every output line carries the prefix.
     * String.split drops trailing empty strings, but an empty text still yields one empty line,
     * which dumpSet uses as a spacer.
     */
    protected void generic_message(String text, int level, String levelTag,
            Level utilLevel)
    {
        if (!shouldShow(utilLevel))
            return;
        // CRLF is replaced before lone CR; in the reverse order each CRLF would become two
        // newlines and print an extra blank line.
        String work = text.replaceAll("\\r\\n", "\n");
        work = work.replaceAll("\\r", "\n");
        String line[] = work.split("\\n");
        for (int i = 0; i < line.length; i++)
        {
            generic_message_line(line[i], level, levelTag, utilLevel);
        } // end of for ()
    } // end of generic_message

    /**
     * Flushes standard error and output first so this line does not interleave with buffered text
     * from the other stream; the '#' prefix makes each message read as a comment line.
     */
    protected void generic_message_line(String text, int level, String levelTag,
            Level utilLevel)
    {
        System.err.flush();
        System.out.flush();
        System.out.println("# [" + levelTag + "] " + text);
        System.out.flush();
        if (logger != null)
        {
            logger.log(utilLevel, text);
        } // end of if ()
    } // end of generic_message_line


    /**
     * Reads a line-oriented config file and hands each meaningful line to a handler method found
     * by reflection on instance, so one reader serves several formats. The handler takes (String
     * tag, String path, String line, Integer number, ArrayList state) and returns null to go on or
     * an error text to stop. configState is the mutable state that the handler reads and fills by
     * position. Returns true on success or on a missing optional file, and false otherwise.
     */
    public boolean readGenericConfig(String filepath, String messageTag, ArrayList<Object> configState,
            Object instance, String processLineMethodName, boolean optional)
    {
        File genericConfigFile = null;
        String path = null;
        boolean good = true;
        Method processLineMethod;
        LineNumberReader reader = null;
        try
        {
            // getDeclaredMethod looks only at the runtime class itself, not its superclasses, so
            // the handler must be declared there with exactly this name and parameter list.
            Class<?> theClass = instance.getClass();
            processLineMethod = theClass.getDeclaredMethod(processLineMethodName,
                    new Class[]
                    { String.class, String.class, String.class, Integer.class, ArrayList.class });
        }
        catch (Throwable e)
        {
            error_message("Error getting process line handler for " + messageTag +
                    " config reader:" + e.toString(), e);
            e.printStackTrace();
            return false;
        } // end of try-catch
        try
        {
            genericConfigFile = new File(filepath);
            // getCanonicalPath resolves the path for messages and can throw, so a failure here
            // ends the read before any file is opened.
            path = genericConfigFile.getCanonicalPath();
        } catch (Throwable e)
        {
            error_message("Error searching for " + messageTag + " config file: " +
                    e.toString(), e);
            return false;
        } // end of catch
        try
        {
            String line;
            if (genericConfigFile != null && genericConfigFile.exists())
            {
                reader = new LineNumberReader(new
                        FileReader(genericConfigFile));
                while ((line = reader.readLine()) != null)
                {
                    // After readLine, getLineNumber gives the 1-based number of the line just
                    // read, counting skipped comment and blank lines.
                    int numb = reader.getLineNumber();
                    // Lines are trimmed before the checks, so indented comments are skipped and
                    // handlers never see surrounding whitespace.
                    line = line.trim();
                    if (line.startsWith("#"))
                        continue; // comment line
                    if (line.length() == 0)
                        continue; // blank line
                    // standard line
                        String message = (String) processLineMethod.invoke(instance,
                                new Object[]
                                {
                                        messageTag, path, line, numb, configState
                                });
                        // A non-null reply is the handler's error; it is reported with the
                        // offending line, and the read stops with false, leaving configState
                        // holding whatever earlier lines added.
                        if (message != null)
                        {
                            error_message(message);
                            error_message("line: " + numb + " {" + line + "}");
                            return false;
                        } // end of if ()
                } // end of while
                return true;
            } else
            {
                // no file found
                if (optional)
                {
                    // A missing optional file counts as success and leaves configState as the
                    // caller built it.
                    debug_message("Can't find optional " + messageTag + " config file: \"" +
                            path + "\"");
                    return true;
                } else
                {
                    // need file, but no file found
                    warning_message("Can't find " + messageTag + " config file: \"" +
                            path + "\"");
                    return false;
                } // end of else
            } // end of else
        } catch (Throwable e)
        {
            // Any exception ends up here and turns into false, including one thrown inside the
            // handler and wrapped by Method.invoke.
            warning_message("Error reading " + messageTag + " config file: \"" + path +
                    "\"", e);
            return false;
        } finally
        {
            // Runs on every exit path, including the early returns inside the loop; reader is
            // still null when no file was found, and close skips null.
            close(reader);
        } // end of try-catch-finally
    } // end of readGenericConfig

    /**
     * True only for a non-null string with at least one non-whitespace character, so "  " counts
     * as empty.
     */
    public boolean isNotEmpty(String val)
    {
        if (val == null)
            return false;
        String work = val.trim();
        if (work.length() == 0)
            return false;
        return true;
    } // end of isNotEmpty

    public boolean isEmpty(String val)
    {
        return !isNotEmpty(val);
    } // end of isEmpty

    /**
     * Closes quietly: null is skipped and an IOException is only reported as a warning, so this
     * can sit in finally blocks without replacing the method's result.
     */
    protected void close(Closeable file)
    {
        try
        {
            if (file != null)
                file.close();
        } catch (IOException e)
        {
            warning_message("Error closing file", e);
        } // end of try-catch
    } // end of close


    /**
     * Loads a standard java.util.Properties file, chaining defaults behind it when given. Returns
     * null on any error or on a missing required file, and an empty or defaults-only set for a
     * missing optional file. Properties.load on an InputStream reads ISO-8859-1 and processes
     * escapes, unlike readAmConfigFile.
     */
    protected Properties readPropertyFile(String filepath, Properties defaults, boolean optional)
    {
        Properties newConfig = null;
        File thePropertyFile = null;
        InputStream in = null;
        String path = "";
        if (defaults != null)
            newConfig = new Properties(defaults);
        else
            newConfig = new Properties();
        try
        {
            thePropertyFile = new File(filepath);
            path = thePropertyFile.getCanonicalPath();
        } catch (Throwable e)
        {
            error_message("Error searching for config file : \"" + filepath + "\"", e);
            return null;
        } // end of try-catch
        try
        {
            if (thePropertyFile.exists())
            {
                in = new FileInputStream(thePropertyFile);
                newConfig.load(in);
                return newConfig;
            } else
            {
                // no file found
                if (optional)
                {
                    debug_message("Can't find optional config file : \"" + path + "\"");
                    return newConfig;
                } else
                {
                    // need file, but no file found
                    warning_message("Can't find config file : \"" + path + "\"");
                    return null;
                } // end of else
            } // end of else

        } catch (Throwable e)
        {
            warning_message("Error reading config file : \"" + path + "\"", e);
            return null;
        } finally
        {
            close(in);
        } // end of try-catch-finally
    } // end of readPropertyFile

    /**
     * Stores properties in the standard format with header as its comment and returns false on any
     * open or write failure. The explicit close lets a close error be reported as a write error;
     * closing the FileOutputStream again in finally has no effect.
     */
    protected boolean writePropertyFile(String filepath, Properties properties, String header)
    {
        File thePropertyFile = null;
        OutputStream out = null;
        String path = "";
        try
        {
            thePropertyFile = new File(filepath);
            path = thePropertyFile.getCanonicalPath();
            out = new FileOutputStream(thePropertyFile);
        } catch (Throwable e)
        {
            error_message("Error opening file : \"" + filepath + "\"", e);
            return false;
        } // end of try-catch
        try
        {
            properties.store(out, header);
            out.close();
            return true;

        } catch (Throwable e)
        {
            error_message("Error writing file : \"" + path + "\"", e);
            return false;
        } finally
        {
            close(out);
        } // end of try-catch-finally
    } // end of writePropertyFile


    /**
     * Parses an agent properties file by hand instead of with Properties.load, so it can keep key
     * order in orderedNames and the comment lines before each key in commentNameToListMap for
     * writeAmConfigFile to reproduce. A line has the form 'name = value', where the name is
     * limited to letters, digits, '.', '-' and '_'. A trailing backslash continues the value on
     * the next line, with that line's leading whitespace stripped; no other escapes are
     * interpreted. Returns the values, or null on a missing file or a malformed first line.
     */
    protected Properties readAmConfigFile(String filepath, boolean optional,
            Set<String> orderedNames, Map<String, List<String>> commentNameToListMap)
    {
        File theAmConfigFile = null;
        LineNumberReader reader = null;
        String line = "";
        String path = "";
        int numb = 0;
        Properties newConfig = new Properties();

        try
        {
            theAmConfigFile = new File(filepath);
            path = theAmConfigFile.getCanonicalPath();
            // A missing path, or a path that is not a regular file, ends the read with null before
            // anything is opened.
            if (!theAmConfigFile.exists() || !theAmConfigFile.isFile())
            {
                error_message("Can't find config file : \"" + path + "\"");
                return null;
            } // end of if ()
        } catch (Throwable e)
        {
            error_message("Error searching for config file : \"" + filepath + "\"", e);
            return null;
        } // end of try-catch
        try
        {
            if (theAmConfigFile.exists())
            {
                // found it
                reader = new LineNumberReader(new
                        InputStreamReader(new FileInputStream(theAmConfigFile), "ISO-8859-1"));
                // True while the previous value line ended with a backslash, meaning the next
                // non-blank, non-comment line continues the same value.
                boolean lookingForCont = false;
                // initialize regular expressions
                Pattern commentPattern = Pattern.compile("^\\s*\\#.*$");
                Matcher commentMatcher = commentPattern.matcher("");
                // Group 1 is the name and group 2 is everything after '=' and any spaces,
                // including trailing spaces and a final backslash.
                Pattern firstLinePattern = Pattern
                        .compile("^\\s*([a-zA-Z0-9\\.\\-\\_]+)\\s*\\=\\s*(.*)$");
                Matcher firstLineMatcher = firstLinePattern.matcher("");
                Pattern contLinePattern = Pattern.compile("^\\s*(.*)$");
                Matcher contLineMatcher = contLinePattern.matcher("");
                // initialize state machine
                StringBuffer val = new StringBuffer();
                String name = null;
                List<String> commentsBuffer = new ArrayList<String>();

                while ((line = reader.readLine()) != null)
                {
                    commentMatcher.reset(line);
                    numb = reader.getLineNumber();
                    // Comments are tested before anything else, so a comment line inside a
                    // continuation is kept as a comment and the value continues on the following
                    // line.
                    if (commentMatcher.matches())
                    {
                        commentsBuffer.add(line);
                        continue; // comment line
                    } // end of if ()
                    // Blank lines are skipped without ending a continuation.
                    if (isEmpty(line))
                    {
                        continue; // empty line
                    } // end of if ()
                    debug_message("-------------------");
                    debug_message("line: {" + line + "}");
                    String lineVal = null;
                    if (!lookingForCont)
                    {
                        firstLineMatcher.reset(line);
                        if (!firstLineMatcher.matches())
                        {
                            error_message("invalid first line, number " + numb);
                            error_message("line {" + line + "}");
                            return null;
                        } // end of if ()
                        debug_message("first line");
                        name = firstLineMatcher.group(1);
                        debug_message("name: {" + name + "}");
                        lineVal = firstLineMatcher.group(2);
                        debug_message("lineVal: {" + lineVal + "}");
                        // The test is on the raw line, so a backslash followed by trailing spaces
                        // does not continue the value.
                        lookingForCont = line.endsWith("\\");
                        debug_message("cont: " + lookingForCont);
                    } else
                    {
                        contLineMatcher.reset(line);
                        if (!contLineMatcher.matches())
                        {
                            error_message("invalid continuation line, number " + numb);
                            error_message("line {" + line + "}");
                            return null;
                        } // end of if ()
                        debug_message("cont line");
                        lineVal = contLineMatcher.group(1);
                        debug_message("lineVal2: {" + lineVal + "}");
                        lookingForCont = line.endsWith("\\");
                        debug_message("cont2: " + lookingForCont);
                    } // end of else
                    // Only the final backslash is dropped and the rest is kept as is, spaces
                    // included. For example, 'a = x \' followed by a tab and 'y' gives "x y", and
                    // the writer's bare 'name = \' first line adds nothing.
                    if (lookingForCont)
                    {
                        // not last line
                        int n = lineVal.length();
                        String add = lineVal.substring(0, n - 1);
                        debug_message("add: {" + add + "}");
                        val.append(add);
                    } else
                    {
                        String add = lineVal;
                        debug_message("add last: {" + add + "}");
                        val.append(add);
                        // end of continuation lines
                        String joined = val.toString();
                        // save value
                        debug_message("save as: " + name + ":{" + joined + "}");
                        debug_message(" ");
                        if (name == null)
                        {
                            error_message("Missing name in line " + numb);
                            return null;
                        } // end of if ()
                        // For a repeated name, the later value and later comments replace the
                        // earlier ones, while the LinkedHashSet keeps the name at its first
                        // position.
                        orderedNames.add(name);
                        newConfig.setProperty(name, joined);
                        commentNameToListMap.put(name, commentsBuffer);
                        // reset buffer
                        val = new StringBuffer();
                        name = null;
                        commentsBuffer = new ArrayList<String>();
                    } // end of else
                } // end of while
                // Comment lines after the last complete property stay in commentsBuffer and are
                // not kept.
                if (lookingForCont)
                {
                    // The file ended inside a continuation, so the value read so far is saved.
                    orderedNames.add(name);
                    newConfig.setProperty(name, val.toString());
                    commentNameToListMap.put(name, commentsBuffer);
                } // end of if ()
            } else
            {
                // no file found
                if (optional)
                {
                    debug_message("Can't find optional config file : \"" + path + "\"");
                    return newConfig;
                } else
                {
                    // need file, but no file found
                    warning_message("Can't find config file : \"" + path + "\"");
                    return null;
                } // end of else
            } // end of else
        } catch (Throwable e)
        {
            warning_message("Error reading config file : \"" + path + "\"", e);
            return null;
        } finally
        {
            close(reader);
        } // end of try-catch-finally
        // numb is the number of the last line read, so it counts comment and blank lines too.
        message("read " + numb + " lines from " + filepath);
        message("read " + newConfig.size() + " properties.");
        return newConfig;
    } // end of readAmConfigFile


    /**
     * Writes the properties back in orderedNames order. A '# header' line comes first; then, for
     * each name, its saved comment lines are written verbatim (or a lone '#' when it has none),
     * followed by the value through writeSplitLine. A closing '# end of file' block ends the file.
     * Names missing from properties are written with an empty value. Returns false if the file
     * cannot be opened or if writing throws.
     */
    protected boolean writeAmConfigFile(String filepath, Properties properties, String header, Set<String> orderedNames, Map<String, List<String>> comments)
    {
        File theAmConfigFile = null;
        OutputStream out = null;
        PrintWriter writer = null;
        int count = 0;
        // Reset here because writeValueLine only ever adds to it.
        firstLineCount = 0;
        String path = "";
        try
        {
            theAmConfigFile = new File(filepath);
            path = theAmConfigFile.getCanonicalPath();
            // Uses the same ISO-8859-1 encoding that readAmConfigFile reads with.
            writer = new PrintWriter(new
                    OutputStreamWriter(new FileOutputStream(theAmConfigFile), "ISO-8859-1"));
        } catch (Throwable e)
        {
            error_message("Error opening file : \"" + filepath + "\"", e);
            return false;
        } // end of try-catch
        try
        {
            writer.println("# " + header);
            Iterator<String> names = orderedNames.iterator();
            while (names.hasNext())
            {
                String name = names.next();
                String v = properties.getProperty(name);
                List<String> commentsList = comments.get(name);
                if (commentsList == null || commentsList.isEmpty())
                {
                    commentsList = Collections.singletonList("#");
                } // end of if ()
                Iterator<String> c = commentsList.iterator();
                while (c.hasNext())
                {
                    writer.println(c.next());
                } // end of while ()
                count++;
                writeSplitLine(name, v, writer);
            }
            writer.println("");
            writer.println("# end of file");
            writer.println("");
            writer.flush();
        } catch (Throwable e)
        {
            error_message("Error writing file : \"" + path + "\"", e);
            return false;
        } finally
        {
            // Closing in finally also closes the underlying FileOutputStream on the error path.
            writer.close();
        } // end of try-catch-finally
        message("wrote " + count + " properties");
        return true;
    } // end of writeAmConfigFile


    /**
     * Writes one piece of a value. When more pieces follow, the first line holds just 'name = \',
     * and each piece goes on its own tab-indented line ending in delimiter plus a backslash; the
     * last piece has neither. For name n and pieces a and b with delimiter ',', this writes 'n =
     * \', then 'a,\' and 'b' on tabbed lines, which readAmConfigFile joins back to "a,b".
     */
    public void writeValueLine(PrintWriter writer, String name, String part, String delimiter, boolean isFirst, boolean isContinued)
            throws Exception
    {
        if (isContinued)
        {
            if (isFirst)
            {
                writer.println(name + " = \\");
                writer.println("\t" + part + delimiter + "\\");
                // Counted once per property, on its first line.
                firstLineCount += 1;
            } else
            {
                writer.println("\t" + part + delimiter + "\\");
            } // end of else
        } else
        {
            if (isFirst)
            {
                writer.println(name + " = " + part);
                firstLineCount += 1;
            } else
            {
                writer.println("\t" + part);
            } // end of else
        } // end of else
        writer.flush();
    } // end of writeValueLine

    /**
     * Trims, then splits on runs of whitespace, so "a  b\tc" gives [a, b, c] and an empty input
     * gives one empty string. The returned list is a fixed-size view over the array.
     */
    public List<String> splitSpaceDelimited(String value)
    {
        value = value.trim();
        String parts[] = value.split("\\s+");
        return Arrays.asList(parts);
    } // end of splitSpaceDelimited


    /**
     * Trims, then splits on commas together with any surrounding whitespace, so "a , b,c" gives
     * [a, b, c]; the spaces around commas are not restored on output.
     */
    public List<String> splitCommaDelimited(String value)
    {
        value = value.trim();
        String parts[] = value.split("\\s*\\,\\s*");
        return Arrays.asList(parts);
    } // end of splitCommaDelimited


    /**
     * Values of 90 characters or less come back whole. Longer ones are cut by peeling off the
     * first word together with the spaces or commas after it, one word per piece, until 40
     * characters or fewer remain or no separator is left; that remainder becomes the last piece.
     * Ten 10-character words, each ending in a space, give six single-word pieces and a final
     * 40-character piece. Separators stay on the pieces, so joining them directly restores the
     * value.
     */
    public List<String> splitAdHoc(String value)
    {
        List<String> result = null;
        if (value.length() > 90)
        {
            // split into substrings
            Pattern p = Pattern.compile("^([^ \\,]+[ \\,]+)(.*)$");
            Matcher splitable = p.matcher(value);
            result = new ArrayList<String>(2);
            while (!isEmpty(value))
            {
                if (value.length() > 40 && splitable.matches())
                {
                    String start = splitable.group(1);
                    value = splitable.group(2);
                    result.add(start);
                    // reset points the matcher at the shortened value for the next matches call; a
                    // value starting with a space or comma never matches and is kept whole.
                    splitable.reset(value);
                } else
                {
                    result.add(value);
                    return result;
                } // end of else
            } // end of while
            return result;
        } else
        {
            // short, return as is
            result = Collections.singletonList(value);
            return result;
        } // end of else
    } // end of splitAdHoc

    /**
     * Picks the split style from the property name: names containing '.map' are comma lists, other
     * names containing 'url' and the not-enforced list are space lists, and everything else is
     * split ad hoc. The '.map' test comes first, so a name containing both is treated as a comma
     * list.
     */
    public String howToSplit(String name)
    {
        if (name.indexOf(".map") != -1)
        {
            // commas plus spaces around
            return "comma";
        } // end of if ()
        if (name.indexOf("url") != -1)
        {
            return "space";
        } // end of if ()
        if (name.equals("com.sun.am.policy.agents.config.notenforced_list"))
        {
            return "space";
        } // end of if ()
        return "adhoc";
    } // end of howToSplit

    /**
     * Writes one property in the style that howToSplit picks, followed by a blank line. An empty
     * or whitespace-only value becomes 'name = ' with nothing after it. For the ad hoc style the
     * delimiter stays empty, because splitAdHoc keeps the separators on its pieces.
     */
    public void writeSplitLine(String name, String value, PrintWriter writer)
            throws Exception
    {
        List<String> parts = null;
        String delimiter;
        String how = howToSplit(name);
        if (isEmpty(value))
        {
            writeValueLine(writer, name, "", "", true, false);
        } else if (how.equals("dont"))
        {
            writeValueLine(writer, name, value, "", true, false);
        } else
        {
            delimiter = "";
            if (how.equals("comma"))
            {
                parts = splitCommaDelimited(value);
                delimiter = ",";
            } else if (how.equals("space"))
            {
                parts = splitSpaceDelimited(value);
                delimiter = " ";
            } else
            {
                parts = splitAdHoc(value);
            } // end of else
            int n = parts.size();
            for (int i = 0; i < n; i++)
            {
                // Only the first piece writes the name and only the last omits the continuation
                // backslash; a single piece is both, giving a plain 'name = value' line.
                boolean isFirst = (i == 0);
                boolean isContinued = (i < n - 1);
                String part = parts.get(i);
                writeValueLine(writer, name, part, delimiter, isFirst, isContinued);
            } // end of for ()
        } // end of else
        writer.println("");
        writer.flush();
    } // end of writeSplitLine

    // ---------------------------------------------


    public List<String> readList(String filepath, String messageTag)
    {
        // Returns the trimmed non-comment, non-blank lines of a required file in order, duplicates
        // kept, or null if reading fails; configState holds only the result list, at index 0, for
        // readListProcessLine.
        boolean optional = false;
        List<String> resultList = new ArrayList<String>();
        ArrayList<Object> configState = new ArrayList<Object>();
        configState.add(resultList);
        if (!readGenericConfig(filepath, messageTag, configState, this,
                "readListProcessLine", optional))
            return null;
        return resultList;
    } // end of readList


    /**
     * These accessors use unchecked casts: only the raw collection type is checked at runtime, so
     * whoever builds configState must put the right collection at each index.
     */
    protected List<String> getConfigStateList(ArrayList<Object> configState, int n)
    {
        return (List<String>) configState.get(n);
    } // end of getConfigStateList

    protected Set<String> getConfigStateSet(ArrayList<Object> configState, int n)
    {
        return (Set<String>) configState.get(n);
    } // end of getConfigStateSet

    protected Map<String, String> getConfigStateMap(ArrayList<Object> configState, int n)
    {
        return (Map<String, String>) configState.get(n);
    } // end of getConfigStateMap

    protected Map<String, Set<String>> getConfigStateStringToSetMap(ArrayList<Object> configState, int n)
    {
        return (Map<String, Set<String>>) configState.get(n);
    } // end of getConfigStateStringToSetMap


    /**
     * Appends each line as given and always returns null, so no line is rejected.
     */
    protected String readListProcessLine(String messageTag, String path, String line, Integer numb, ArrayList<Object> configState)
    {
        List<String> resultList = getConfigStateList(configState, 0);
        // process line here
        resultList.add(line);
        return null;
    } // end of readListProcessLine

    /**
     * Reads the virtual host map, where each line names a host and a group token, and '+' marks
     * the group's primary name. Lines are grouped by token in temporary state; afterwards each
     * token yields one primary name in serverNameSet, with its aliases in serverNameToAliasSetMap.
     * The instance fields are replaced at the start, so a second call does not mix in old names.
     */
    public boolean readVirualHostMap(String filepath)
    {
        boolean optional = false;
        Set<String> tokenSet = new TreeSet<String>();
        Map<String, String> tokenToServerNameMap = new TreeMap<String, String>();
        Map<String, Set<String>> tokenToServerAliasSetMap = new TreeMap<String, Set<String>>();
        anyNameSet = new TreeSet<String>();
        serverNameToAliasSetMap = new TreeMap<String, Set<String>>();
        serverNameSet = new TreeSet<String>();
        ArrayList<Object> configState = new ArrayList<Object>();
        // The index order must match the getConfigState calls in readVirualHostMapProcessLine:
        // token set at 0, token-to-primary map at 1, token-to-alias-set map at 2.
        configState.add(tokenSet);
        configState.add(tokenToServerNameMap);
        configState.add(tokenToServerAliasSetMap);
        if (!readGenericConfig(filepath, "Virtual Host Map", configState, this,
                "readVirualHostMapProcessLine", optional))
            return false;
        boolean ok = true;
        // build primary name list
        Iterator<String> tokens = tokenSet.iterator();
        while (tokens.hasNext())
        {
            String token = tokens.next();
            String serverName = tokenToServerNameMap.get(token);
            Set<String> aliasSet = tokenToServerAliasSetMap.get(token);
            // A token with no '+' line is accepted only if it has exactly one name, which then
            // serves as the primary with no aliases; for example, a lone 'host.example.com t1'
            // line gives primary host.example.com.
            if (serverName == null)
            {
                if (aliasSet.size() != 1)
                {
                    // The token is skipped and the read fails, after every token is checked.
                    error_message("no primary server name marked for " + token);
                    ok = false;
                    continue;
                }
                serverName = aliasSet.iterator().next();
                aliasSet = Collections.emptySet();
            } // end of if ()
            // The alias sets handed out are read-only.
            aliasSet = Collections.unmodifiableSet(aliasSet);
            serverNameSet.add(serverName);
            serverNameToAliasSetMap.put(serverName, aliasSet);
        } // end of while ()
        // Both results are made read-only even when ok is false; tokens that failed simply have no
        // entry.
        serverNameSet = Collections.unmodifiableSet(serverNameSet);
        serverNameToAliasSetMap = Collections.unmodifiableMap(serverNameToAliasSetMap);
        return ok;
    } // end of readVirualHostMap


    protected String readVirualHostMapProcessLine(String messageTag, String path, String line, Integer numb, ArrayList<Object> configState)
    {
        Set<String> tokenSet = getConfigStateSet(configState, 0);
        Map<String, String> tokenToServerNameMap = getConfigStateMap(configState, 1);
        Map<String, Set<String>> tokenToServerAliasSetMap = getConfigStateStringToSetMap(
                configState, 2);
        String name = "";
        String token = "";
        boolean isPrimary = false;
        // process line here
        String items[] = line.split("[ \t]+");
        if (items.length > 2)
        {
            // serverName token +
            if (!items[2].equals("+"))
            {
                return "unexpected mark (other than plus sign)";
            }
            name = items[0].toLowerCase();
            token = items[1].toLowerCase();
            isPrimary = true;
        } else if (items.length > 1)
        {
            // serverName token
            name = items[0].toLowerCase();
            token = items[1].toLowerCase();
        } else
        {
            return "must have at least two tokens per line";
        } // end of else
        // Names with this suffix are dropped before any state changes, so they reach neither
        // anyNameSet nor the token maps.
        if (name.endsWith(".nwu.edu"))
        {
            return null;
        } // ignore nwu hack
        // The alias set is created the first time a token appears, so it exists for both primary
        // and alias lines and later lookups never get null for a known token.
        if (!tokenSet.contains(token))
        {
            tokenSet.add(token);
            Set<String> aliasSet = new TreeSet<String>();
            tokenToServerAliasSetMap.put(token, aliasSet);
        }
        anyNameSet.add(name);
        if (isPrimary)
        {
            // A later '+' line for the same token replaces the earlier primary.
            tokenToServerNameMap.put(token, name);
        } else
        {
            Set<String> aliasSet = tokenToServerAliasSetMap.get(token);
            aliasSet.add(name);
        } // end of else
        return null;
    } // end of readVirualHostMapProcessLine

    // ----------------------------------------------------------------------
    public String joinList(String divider, List<String> items)
    {
        // Joins items with divider between them and none at the ends: [a, b, c] with ',' gives
        // "a,b,c"; a null or empty list gives the empty string.
        StringBuffer sb = new StringBuffer();
        if (items == null)
        {
            return "";
        } // end of if ()
        boolean first = true;
        Iterator<String> i = items.iterator();
        while (i.hasNext())
        {
            String item = i.next();
            if (first)
            {
                first = false;
            } else
            {
                sb.append(divider);
            } // end of else
            sb.append(item);
        } // end of while ()
        return sb.toString();
    } // end of joinList


    public boolean checkStuffBefore()
    {
        boolean ok = true;
        Iterator<String> i = enforcedUrlList.iterator();
        while (i.hasNext())
        {
            String url = i.next();
            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                error_message("Policy url must start with http:// or https://");
                error_message(url);
                ok = false;
            } // end of if ()
        } // end of while ()
        return ok;
    } // end of checkStuffBefore

    /**
     * Runs after fixProperties, so it checks the rewritten not-enforced list and host map as well
     * as the default host name taken from the input file; an empty URL list or host map leaves the
     * corresponding property empty and fails here.
     */
    public boolean checkStuffAfter()
    {
        boolean ok = true;
        // check for required properties
        String required[] =
        { "com.sun.am.policy.agents.config.fqdn.default", "com.sun.am.policy.agents.config.fqdn.map", "com.sun.am.policy.agents.config.notenforced_list" };
        for (int i = 0; i < required.length; i++)
        {
            String name = required[i];
            if (isEmpty(inputProperties.getProperty(name)))
            {
                error_message("Missing a required property: \"" + name + "\"");
                ok = false;
            } // end of if ()
        } // end for ()
        return ok;
    } //  checkStuffAfter

    /**
     * Turns each raw URL line into agent patterns. A trailing '*' is removed, every ':PORT' is
     * removed, and a trailing '$' marks an exact match. A URL that names a port gives one pattern
     * for that port, and one that does not gives one pattern per entry of ports. A bad line is
     * reported and makes the result false, but the remaining lines are still processed.
     */
    public boolean buildEnforcedList(int ports[])
    {
        cookedUrlList = new ArrayList<String>();
        boolean ok = true;
        // stuff into list
        Iterator<String> i = enforcedUrlList.iterator();
        while (i.hasNext())
        {
            String url = i.next();
            String rawUrl = url;
            // The '*' is stripped before the '$' test, and addCookedUrl adds '*' back to every
            // non-exact pattern.
            url = url.replaceAll("\\*$", "");
            url = url.replaceAll("\\:PORT", "");
            boolean exactMatch = url.endsWith("$");
            if (exactMatch)
            {
                url = url.replaceAll("\\$$", "");
            } // end of if ()
            URI uri = null;
            try
            {
                uri = new URI(url);
                int port = uri.getPort();
                if (port != -1)
                {
                    addCookedUrl(uri, port, exactMatch);
                } else
                {
                    for (int k = 0; k < ports.length; k++)
                    {
                        addCookedUrl(uri, ports[k], exactMatch);
                    } // end of for ()
                } // end of else
            } catch (Exception e)
            {
                ok = false;
                error_message("Error processing URL: \"" + rawUrl + "\"", e);
            } // end of try-catch
        } // end of while
        return ok;
    } // end of buildEnforcedList

    /**
     * Rebuilds uri with the given port, keeping its other parts, and adds its ASCII form to
     * cookedUrlList, followed by '*' unless exactMatch. The scheme test is case-sensitive, so only
     * lowercase http and https pass; anything else, including a URI with no scheme, throws and is
     * reported by buildEnforcedList.
     */
    public void addCookedUrl(URI uri, int port, boolean exactMatch)
            throws Exception
    {
        String scheme = uri.getScheme();
        String userInfo = uri.getUserInfo();
        String host = uri.getHost();
        String path = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
        {
            URI fixedUri = new URI(scheme, userInfo, host, port, path, query,
                    fragment);
            // toASCIIString percent-encodes any non-ASCII characters.
            String pattern = fixedUri.toASCIIString();
            if (!exactMatch)
                pattern += "*";
            cookedUrlList.add(pattern);
        } else
        {
            throw new Exception("only http: and https: URLs are allowed");
        } // end of else
    } // end of addCookedUrl


    /**
     * Replaces the not-enforced list with the cooked patterns joined by spaces, and the host map
     * with every name from anyNameSet, so readList and readVirualHostMap must already have run.
     * Returns false only when a URL fails to convert, before any property is changed.
     */
    public boolean fixProperties(int ports[])
    {
        if (!buildEnforcedList(ports))
            return false;
        // patch in new values
        String enforcedString = joinList(" ", cookedUrlList);
        inputProperties.setProperty(
                "com.sun.am.policy.agents.config.notenforced_list", enforcedString);
        List<String> fqdnMapItems = new ArrayList<String>();
        int n = 0;
        // Names are numbered from 1 in anyNameSet's sorted order: {a.example.com, b.example.com}
        // becomes "valid1|a.example.com,valid2|b.example.com".
        Iterator<String> names = anyNameSet.iterator();
        while (names.hasNext())
        {
            String name = names.next();
            n += 1;
            String tag = "valid" + n;
            String item = tag + "|" + name;
            fqdnMapItems.add(item);
        } // end of while ()
        inputProperties.setProperty(
                "com.sun.am.policy.agents.config.fqdn.map", joinList(",", fqdnMapItems));
        return true;
    } // end of fixProperties


    /**
     * Prints each element of a set of strings between begin and end lines, then a blank line; a
     * null or empty set gets a single note instead. Elements are cast to String, so the set must
     * hold only strings.
     */
    public void dumpSet(Set set, String label)
    {
        if (set == null)
        {
            info_message("null set: " + label);
            info_message("");
            return;
        }
        if (set.isEmpty())
        {
            info_message("empty set: " + label);
            info_message("");
            return;
        }
        info_message("begin " + label);
        Iterator item = set.iterator();
        while (item.hasNext())
        {
            String name = (String) item.next();
            info_message(" \"" + name + "\"");
        } // end of while
        info_message("end " + label);
        info_message("");
    } // end of dumpSet


    /**
     * Both array forms wrap the array as a list and print it through dumpList(List, String).
     */
    public void dumpList(Object array[], String label)
    {
        dumpList(Arrays.asList(array), label);
    } // end of dumpList


    public void dumpArray(Object array[], String label)
    {
        dumpList(Arrays.asList(array), label);
    } // end of dumpArray


    /**
     * Prints each element's toString between begin and end lines; unlike dumpSet, the null and
     * empty notes have no blank line after them.
     */
    public void dumpList(List list, String label)
    {
        if (list == null)
        {
            info_message("null list: " + label);
            return;
        } // end of if ()
        if (list.isEmpty())
        {
            info_message("empty list: " + label);
            return;
        } // end of if ()
        info_message("begin " + label);
        Iterator item = list.iterator();
        while (item.hasNext())
        {
            Object foo = item.next();
            info_message(" \"" + foo.toString() + "\"");
        } // end of while
        info_message("end " + label);
        info_message("");
    } // end of dumpList


    /**
     * Prints the message as a '#' comment line unless it is blank, then ends the process with
     * status -1, so it never returns.
     */
    public void usage(String message)
    {
        if (message.trim().length() != 0)
        {
            System.out.println("# " + message);
        } // end of if ()
        System.exit(-1);
    } // end of usage

    /**
     * Parses the arguments and runs the whole job. The first four arguments are the input
     * properties, output properties, virtual host map and URL list paths, and every argument from
     * the fifth on is a port. The steps run in a fixed order because each depends on the earlier
     * ones; any failure exits with status -1 at once, so nothing is written unless every earlier
     * step succeeded.
     */
    public void doit(String args[])
    {
        String inputPropPath = null;
        String outputPropPath = null;
        String virtualHostsPath = null;
        String enforcedUrlPath = null;
        ArrayList<String> portsList = new ArrayList<String>(10);
        int ports[] = null;
        // More than four arguments means at least one port; only the first five are checked for
        // blank values, and later ports are checked by parseInt.
        if (args.length > 4 && isNotEmpty(args[0]) && isNotEmpty(args[1]) &&
        	isNotEmpty(args[2])	&& isNotEmpty(args[3]) && isNotEmpty(args[4]))
        {
            inputPropPath = args[0];
            outputPropPath = args[1];
            virtualHostsPath = args[2];
            enforcedUrlPath = args[3];
            for (int j = 4; j < args.length; j++)
            {
                portsList.add(args[j]);
            } // end of for ()
            int n = portsList.size();
            ports = new int[n];
            for (int i = 0; i < n; i++)
            {
                String portString = portsList.get(i);
                try
                {
                    // A non-numeric port ends the process before any file is read.
                    ports[i] = Integer.parseInt(portString);
                } catch (Exception e)
                {
                    error_message("Invalid port: " + portString);
                    System.exit(-1);
                } // end of catch
            } // end of for
        } else
        {
            // usage exits, so the steps below never run with null paths.
            usage("parameters: input-properties output-properties virtual-hosts-map enforced-url-file port");
        } // end of else
        // orderedNames and the comment map are filled by the read and consumed by the write,
        // carrying the input's key order and comments to the output.
        Map<String, List<String>> commentNameToListMap = new HashMap<String, List<String>>();
        Set<String> orderedNames = new LinkedHashSet<String>();
        inputProperties = readAmConfigFile(inputPropPath, false, orderedNames, commentNameToListMap);
        if (inputProperties == null)
            System.exit(-1);
        if (!readVirualHostMap(virtualHostsPath))
            System.exit(-1);
        enforcedUrlList = readList(enforcedUrlPath, "Enforced URL List");
        if (enforcedUrlList == null)
            System.exit(-1);
        if (!checkStuffBefore())
            System.exit(-1);
        if (!fixProperties(ports))
            System.exit(-1);
        if (!checkStuffAfter())
            System.exit(-1);
        String header = "Automatically Generated AMAgent.properties file";
        if (!writeAmConfigFile(outputPropPath, inputProperties, header, orderedNames, commentNameToListMap))
            System.exit(-1);
    } // end of doit

    /**
     * Runs doit and maps the outcome to the exit status: 0 when doit returns, and -1 for any
     * escaped throwable after its trace is printed. Exits called inside doit end the process
     * directly and skip this handler.
     */
    public static void main(String[] args)
    {
        MakeAgentProperties r = new MakeAgentProperties();
        try
        {
            r.doit(args);
        } catch (Throwable e)
        {
            // Flushing both streams first keeps the banner lines and the trace, which goes to
            // standard error, from interleaving with earlier output.
            System.err.flush();
            System.out.flush();
            System.out.println("Oops. An unexpected error has occurred:");
            System.out.println("- - - -");
            e.printStackTrace();
            System.out.println("- - - -");
            System.out.println("");
            System.out.flush();
            System.err.flush();
            System.exit(-1);
        } // end of try-catch
        System.out.flush();
        System.exit(0);
    } // end of main


} // end of class MakeAgentProperties
