package edu.melvatix.it.radutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParseConfigTest
{
	@Test
	public void mainPrintsTheTokensOfOneLine() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		// Output is captured as UTF-8, and System.out is restored in finally so that a failure
		// cannot leave later tests writing into this buffer.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			ParseConfig.main(new String[] { "plain \"a\\tb\" \"q\\\"\\u0041\\\\\"" });
		}
		finally
		{
			System.setOut(saved);
		}
		// Line endings are normalised so that the match also holds where the line separator is
		// \r\n.
		String out = bytes.toString("UTF-8").replace("\r\n", "\n");
		String tokens = "# {plain}\n# {a\tb}\n# {q\"A\\}\n";
		assertTrue(out, out.contains("# start tokens\n" + tokens + "# end tokens\n"));
		assertTrue(out, out.contains("# start tokens array\n" + tokens + "# end tokens array\n"));
	}

	@Test
	public void parseLineToTokensArrayGivesTheTokensForCallers()
	{
		assertArrayEquals(new String[] { "a", "", "x\ny", "\n" },
			ParseConfig.parseLineToTokensArray("  a \"\" \"x\\ny\" \"\\012\"  "));
	}

	@Test
	public void malformedQuotedTokensThrow()
	{
		String[] bad = { "\"open", "\"\\q\"", "\"\\u12G4\"", "\"\\07\"" };
		for (String line : bad)
		{
			try
			{
				ParseConfig.parseLineToTokensArray(line);
				fail("no error for " + line);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
