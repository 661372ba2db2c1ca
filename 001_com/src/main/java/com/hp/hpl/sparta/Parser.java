package com.hp.hpl.sparta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Provides the ability to parse a document into a Document.
 * <p>The parse methods in this class are static. This class never needs to be instantiated.
 */

public class Parser {

    /**
     * Parses the contents of a Reader into a Document.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     * @see Parser#parse(String, Reader, ParseLog)
     */
    public static Document parse(String source,Reader reader) throws ParseException,IOException {
	// The parser object is not kept, and the document is read from the handler as soon as the
	// constructor returns, so all parsing must finish inside the ParseCharStream constructor.
	BuildDocument buildDocument = new BuildDocument();
	// No ParseLog and no encoding are passed; how those nulls are treated is left to
	// ParseCharStream.
	new ParseCharStream(source,reader,null,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * Parses the contents of a Reader into a Document.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @param parseLog To control some errors.
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     */
    public static Document parse(String source,Reader reader,ParseLog parseLog) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	new ParseCharStream(source,reader,parseLog,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * @param source the XML document
     */
    public static Document parse(String source) throws ParseException,IOException {
	// Here the String is the document text itself, not a source name as in the overloads that take
	// a Reader or InputStream. A null string throws NullPointerException from toCharArray.
	return parse(source.toCharArray());
    }

    /**
     * @param chars the XML document
     */
    public static Document parse(char[] chars) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	// No name is supplied with the text, so this fixed source name is what error messages report.
	new ParseCharStream("file:anonymous-string",chars,null,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * Bytes are not turned into characters here; they go through ParseByteStream, which does the
     * decoding. A null array throws NullPointerException from the ByteArrayInputStream
     * constructor.
     */
    public static Document parse(byte[] bytes) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	new ParseByteStream("file:anonymous-string",new ByteArrayInputStream(bytes),null,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * Parses the contents of a Reader into a Document.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @param parseLog To control some errors.
     * @param encoding the character set
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     */
    public static Document parse(String source,Reader reader,ParseLog parseLog,String encoding) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	// The encoding is forwarded unchanged even though the Reader already yields characters; what
	// it affects is decided by ParseCharStream.
	new ParseCharStream(source,reader,parseLog,encoding,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * @param source the source (for error reporting)
     * @param parseLog To control some errors.
     */
    public static Document parse(String source,InputStream inputStream,ParseLog parseLog) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	// Same as the Reader form but starting from raw bytes, with no encoding given.
	new ParseByteStream(source,inputStream,parseLog,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * @param source the source (for error reporting)
     */
    public static Document parse(String source,InputStream inputStream) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	new ParseByteStream(source,inputStream,null,null,buildDocument);
	return buildDocument.getDocument();
    }

    /**
     * @param source the source (for error reporting)
     * @param parseLog To control some errors.
     * @param encoding the character set
     */
    public static Document parse(String source,InputStream inputStream,ParseLog parseLog,String encoding) throws ParseException,IOException {
	BuildDocument buildDocument = new BuildDocument();
	new ParseByteStream(source,inputStream,parseLog,encoding,buildDocument);
	return buildDocument.getDocument();
    }

    //////////////////////////////////////////////////
    ///////////////// ParseHandler //////////////////
    //////////////////////////////////////////////////

    /**
     * Parses the contents of a Reader, reporting them to a ParseHandler.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @param parseHandler the callbacks
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     */
    public static void parse(String source,Reader reader,ParseHandler parseHandler) throws ParseException,IOException {
	// Handler forms build no Document and return nothing; results reach the caller only through
	// the ParseHandler callbacks, in document order as ParseCharStream reports them.
	new ParseCharStream(source,reader,null,null,parseHandler);
    }

    /**
     * Parses the contents of a Reader, reporting them to a ParseHandler.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @param parseLog To control some errors.
     * @param parseHandler the callbacks
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     */
    public static void parse(String source,Reader reader,ParseLog parseLog,ParseHandler parseHandler) throws ParseException,IOException {
	new ParseCharStream(source,reader,parseLog,null,parseHandler);
    }

    /**
     * @param source the XML document
     * @param parseHandler the callbacks
     */
    public static void parse(String source,ParseHandler parseHandler) throws ParseException,IOException {
	// The String is the document text, so parse(String, ParseHandler) differs from parse(String,
	// Reader, ParseHandler), where the String only names the source.
	parse(source.toCharArray(),parseHandler);
    }

    /**
     * @param chars the XML document
     * @param parseHandler the callbacks
     */
    public static void parse(char[] chars,ParseHandler parseHandler) throws ParseException,IOException {
	new ParseCharStream("file:anonymous-string",chars,null,null,parseHandler);
    }

    /**
     * Parses a byte array, reporting its contents to a ParseHandler.
     * @param bytes the XML document, in its own encoding
     * @param parseHandler the callbacks
     * @throws ParseException if a parse error is reached.
     * @throws IOException if reading the document fails.
     */
    public static void parse(byte[] bytes,ParseHandler parseHandler) throws ParseException,IOException {
	// Uses the same fixed source name as the other anonymous-input forms, so errors from byte and
	// char input report the same name.
	new ParseByteStream("file:anonymous-string",new ByteArrayInputStream(bytes),null,null,parseHandler);
    }

    /**
     * @param source the source (for error reporting)
     * @param parseLog To control some errors.
     * @param parseHandler the callbacks
     */
    public static void parse(String source,InputStream inputStream,ParseLog parseLog,ParseHandler parseHandler) throws ParseException,IOException {
	new ParseByteStream(source,inputStream,parseLog,null,parseHandler);
    }

    /**
     * @param source the source (for error reporting)
     * @param parseHandler the callbacks
     */
    public static void parse(String source,InputStream inputStream,ParseHandler parseHandler) throws ParseException,IOException {
	new ParseByteStream(source,inputStream,null,null,parseHandler);
    }

    /**
     * @param source the source (for error reporting)
     * @param parseLog To control some errors.
     * @param encoding the character set
     * @param parseHandler the callbacks
     */
    public static void parse(String source,InputStream inputStream,ParseLog parseLog,String encoding,ParseHandler parseHandler) throws ParseException,IOException {
        // The stream is handed over as is; this method does not close it.
        new ParseByteStream(source,inputStream,parseLog,encoding,parseHandler);
    }

    /**
     * Parses the contents of a Reader, reporting them to a ParseHandler.
     * @param source A source for the contents of the document, for error reporting.
     * @param reader A Reader to get the contents of the document from.
     * @param parseLog To control some errors.
     * @param encoding the character set
     * @param parseHandler the callbacks
     * @throws ParseException if a parse error is reached.
     * @throws IOException if the Reader throws IOException.
     */
    public static void parse(String source,Reader reader,ParseLog parseLog,String encoding,ParseHandler parseHandler) throws ParseException,IOException {
	new ParseCharStream(source,reader,parseLog,encoding,parseHandler);
    }

}
