/*
 * Splits a line of text into tokens separated by whitespace, where a token that begins with a
 * double quote runs to the closing quote and may hold spaces and backslash escapes.
 * parseLineToTokens loops over copyToken, which skips whitespace with skipWhiteSpace and then
 * hands off to copyQuotedToken or copySimpleToken. Each of these appends at most one string to the
 * caller's list and returns the index where the next scan starts, so the list and that index are
 * the only state passed between calls. main parses its first argument and prints the tokens twice,
 * once from the list and once from the array.
 */
package edu.melvatix.it.radutil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParseConfig
{
	protected static String cvs_info = "$Id$";
	public static String versionString()
	{
		return cvs_info;
	}
	
	protected ParseConfig()
	{
	}
	
	/**
	 * Prefixes every line with "# " and flushes at once, so this output stays in order around the
	 * stack trace that testWrapper writes to standard error.
	 */
	public static void message(String mess)
	{
		System.out.println("# " +  mess);
		System.out.flush();
	}

	/**
	 * Takes the run of non-whitespace characters from start, so "ab cd" from 0 adds "ab" and
	 * returns 3; a token ending at the end of input returns n+1, which callers treat like n.
	 */
	public static int copySimpleToken(CharSequence input, int start, List<String> tokens)
	{
		int next = -1;
		int n = input.length();
		if (start >= n)
		{
			// out of input, no token, signal end of input
			return n;
		}
		if (start < 0)
		{
			// negative start, no token, point back to the beginning
			return 0;
		}
		for (next = start; next < n && !Character.isWhitespace(input.charAt(next)); next++)
		{
			;  // do nothing
		}
		tokens.add(input.subSequence(start, next).toString());
		// Steps over the whitespace character that ended the token.
		next++;
		return next;
	}
	
	/**
	 * Returns start unchanged and adds nothing unless the character at start is a double quote;
	 * otherwise it decodes escapes into tmp until the closing quote.
	 */
	public static int copyQuotedToken(CharSequence input, int start, List<String> tokens)
	{
		int next = start;
		int n = input.length();
		StringBuffer tmp = new StringBuffer();
		if (next >= n)
		{
			return n;
		}
		if (next < 0)
		{
			return 0;
		}
		char c = input.charAt(next);
		if (c != '\"')
		{
			return next;
		}
		next++;
		// At most one of the three escape flags is set at a time: a backslash sets inEscape, and a
		// following u or 0 passes control to the hex or octal state.
		boolean inEscape = false;
		boolean inOctalEscape = false;
		int octalDigitCount = 0;
		String octalString = "";
		boolean inHexEscape = false;
		int hexDigitCount = 0;
		String hexString = "";
		boolean done = false;
		for (; next < n && !done; next++)
		{
			c = input.charAt(next);
			if (inEscape)
			{
				switch (c)
				{
					case 'u':
						inHexEscape = true;
						inEscape    = false;
						hexString   = "";
						hexDigitCount = 0;
						continue;
					// An octal escape must start with \0 and takes exactly two more octal digits,
					// so \012 gives value 10, a newline.
					case '0':
						inOctalEscape = true;
						inEscape = false;
						octalString = "0";
						octalDigitCount = 1;
						continue;
					case 'n':
						tmp.append('\n');
						inEscape = false;
						break;
					case 'r':
						tmp.append('\r');
						inEscape = false;
						break;
					case 't':
						tmp.append('\t');
						inEscape = false;
						break;
					case 'b':
						tmp.append('\b');
						inEscape = false;
						break;
					case 'f':
						tmp.append('\f');
						inEscape = false;
						break;
					case '\\':
						tmp.append('\\');
						inEscape = false;
						continue;
					case '\"':
						tmp.append('"');
						inEscape = false;
						break;
					case '\'':
						tmp.append('\'');
						inEscape = false;
						break;
					// Any other character after a backslash rejects the whole line.
					default:
						throw new IllegalArgumentException("unrecognized escape code in quoted string: \"\\"+c+"\"");
				}
			}
			else if (inOctalEscape)
			{
				switch (c)
				{
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
						octalString += c;
						octalDigitCount++;
						if (octalDigitCount == 3)
						{
							tmp.append((char)Integer.parseInt(octalString, 8));
							inOctalEscape = false;
							break;
						}
						// just continue on to process another digit
						continue;
					default:
						octalString += c;
						throw new IllegalArgumentException(
							"Invalid character \"" + c + "\" in octal escape code \"\\"+octalString+"\"");
				}
			}
			else if (inHexEscape)
			{
				switch (c)
				{
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						hexString += c;
						hexDigitCount++;
						if (hexDigitCount == 4)
						{
							tmp.append((char)Integer.parseInt(hexString, 16));
							inHexEscape = false;
							break;
						}
						// just continue on to process another digit
						continue;
					default:
						hexString += c;
						throw new IllegalArgumentException(
							"Invalid character \"" + c + "\" in hex escape code \"\\u"+hexString+"\"");
				}
			}
			else
			{
				// process normal inputs
				switch (c)
				{
					// The continue still runs the for-loop increment, so next ends up just past
					// the closing quote.
					case '\"':
						done = true;
						continue;
					case '\\':
						inEscape = true;
						continue;
					default:
						tmp.append(c);
				}
			}
		}
		// Input ran out before a closing quote, which also covers a line ending inside an
		// unfinished escape.
		if (!done)
		{
			throw new IllegalArgumentException("unbalanced parenthesis");
		}
		// Skips the separator after the closing quote: for "ab" c the quote at 3 leaves next at 4,
		// and this makes it 5, the index of c.
		next++;
		tokens.add(tmp.toString());
		return next;
	}
	
	/**
	 * Whitespace alone up to the end returns n with no token, which ends the parse loop.
	 */
	public static int copyToken(CharSequence input, int start, List<String> tokens)
	{
		int next = -1;
		int n = input.length();
		if (start >= n)
		{
			// out of input, no token, signal end of input
			return n;
		}
		if (start < 0)
		{
			// negative start, no token, point back to the beginning
			return 0;
		}
		next = skipWhiteSpace(input, start);
		if (next >= n)
		{
			return n;
		}
		if (next < 0)
		{
			// shouldn't happen
			return 0;
		}
		char c = input.charAt(next);
		if (c == '\"')
		{
			next = copyQuotedToken(input, next, tokens);
		}
		else
		{
			next = copySimpleToken(input, next, tokens);
		}
		return next;
	}

	/**
	 * Returns the index of the first non-whitespace character at or after start, or n if none
	 * remains.
	 */
	public static int skipWhiteSpace(CharSequence input, int start)
	{
		int next = -1;
		int n = input.length();
		if (start >= n)
		{
			// out of input, signal end of input
			return n;
		}
		if (start < 0)
		{
			// negative start, point back to the beginning
			return 0;
		}
		for (next = start; next < n && Character.isWhitespace(input.charAt(next)); next++)
		{
			;   // do nothing
		}
		return next;
	}

	/**
	 * Each copyToken call moves next forward, so the loop ends; empty input gives an empty list,
	 * and "" gives one empty-string token.
	 */
	public static ArrayList<String> parseLineToTokens(CharSequence input)
	{
		ArrayList<String> tokens = new ArrayList<String>();
		int n = input.length();
		int next = 0;
		while (next < n)
		{
			next = copyToken(input, next, tokens);
		}
		return tokens;
	}
	
	public static String[] parseLineToTokensArray(CharSequence input)
	{
		ArrayList<String> tokensArrayList = parseLineToTokens(input);
		return tokensArrayList.toArray(new String[tokensArrayList.size()]);
	}
	
	protected static void doit(String line)
	{
		message("parse:{"+line+"}");
		ArrayList<String> tokens = parseLineToTokens(line);
		Iterator<String> i = tokens.iterator();
		message("start tokens");
		while (i.hasNext())
		{
			message("{"+i.next()+"}");
		}
		message("end tokens");
	}
	
	protected static void doit2(String line)
	{
		message("parse:{"+line+"}");
		String[] tokens = parseLineToTokensArray(line);
		message("start tokens array");
		for (int i = 0; i < tokens.length; i++)
		{
			message("{"+tokens[i]+"}");
		}
		message("end tokens array");
	}
	
	protected static void usage(String message)
	{
		if (message.trim().length() != 0)
		{
			message(message);
		}
		message("Usage: test parser");
		message("\tjava -jar parse-config.jar line");
		message("");
	}

	/**
	 * Any failure, including a missing argument, is caught and reported instead of ending the
	 * program with an uncaught exception.
	 */
	public static void testWrapper(String[] args)
	{
		try
		{
			doit(args[0]);
			doit2(args[0]);
		}
		catch (Throwable e)
		{
			message("Oops. An unexpected error has occurred:");
			message("- - - -");
			e.printStackTrace();
			message("- - - -");
			message("");
		}
		System.out.flush();
	}
	
	public static void main(String[] args)
	{
		testWrapper(args);
	}
}
