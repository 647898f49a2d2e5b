import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Convert between XML and WBXML.
*
* <p>To Encode an XML String, to encode some XML string into a byte array,
* whose elements correspond to the bytes of a WBXML document, in order to
* transmit it on a communications protocol:
* <pre>
* byte [] wbxml ;
* try {
*    wbxml = WbxmlConverter.encode( xml , "UTF-8" ) ;
* } catch( Exception e ) {
*    // Handle the error.
* } ;
* </pre>
* <p>To Decode an XML String, to decode some WBXML content received from
* a communications protocol into an XML string:
* <pre>
* byte [] wbxml ;
* try {
*    wbxml = ... ;
*    String xml ;
*    WbxmlConverter wc = new WbxmlConverter( wbxml , "UTF-8" ) ;
*    xml = wc.xml ;
* } catch( Exception e ) {
*    // Handle the error.
* } ;
* </pre>
*/
public final class WbxmlConverter
{


// Fields ==========================================================


// Character set of the text strings in the WBXML data.
private String charset ;

/** XML document (decoded result, or the source of an encoding.) */
public String xml ;

/** WBXML document (encoded result, or the source of a decoding.) */
public byte [] wbxml ;

// Current WBXML code page.
private int codePage ;

// String table as strings separated by null characters.
private String stringTable ;

// Encoded string table entries, each a null-terminated byte array.
private Vector stringTableChunks ;

// Total length in bytes of the encoded string table.
private int stringTableSize ;

// Encoded body, as byte arrays.
private Vector bodyChunks ;

// Read position in the WBXML data.
private int position ;

// XML text built while decoding.
private StringBuffer xmlBuffer ;

// Number of bytes of WBXML data that are decoded.
private int length ;


// Constructors ====================================================


/**
* Decode <code>byte</code> array of WBXML data into an XML string.
*
* @param wbxml Document represented in WBXML <code>byte</code> codes read
*              into an array of <code>byte</code> data.
* @param charset Character set is used for encoding XML text string data
* with a null character repesenting the empty string.  Common encodings include
* US-ASCII, ISO-8859-1, UTF-8, and UTF-16.
* @throws Exception in case of an encoding or decoding error.
*/
public WbxmlConverter
 ( final byte [] wbxml , final String charset ) throws Exception
{
  this( wbxml , wbxml.length , charset ) ;
}


/**
* Decode <code>byte</code> array of WBXML data into an XML string.
*
* @param wbxml Document represented in WBXML <code>byte</code> codes read
*              into an array of <code>byte</code> data.
* @param length Bytes treated as an XML document.  WBXML data is read from
*               the start of the <code>wbxml</code> data, which is
*               considered of <code>length</code> bytes.
* @param charset Character set is used for encoding XML text string data
* with a null character repesenting the empty string.  Common encodings include
* US-ASCII, ISO-8859-1, UTF-8, and UTF-16.
* @throws Exception in case of an encoding or decoding error.
*/
private WbxmlConverter
 ( final byte [] wbxml , final int length , final String charset )
 throws Exception
{
  this.charset = charset ;
  initTables() ;
  parse( wbxml , length ) ;
}


/**
* Encode XML String to <code>byte</code> elements of a WBXML document.
*
* @param xml Document represented in XML as a compliant UTF-8 CharacterSet.
* @param charset Character set is used for encoding XML text string data
* with a null character repesenting the empty string.  Common encodings include
* US-ASCII, ISO-8859-1, UTF-8, and UTF-16.
* @throws Exception in case of an encoding or decoding error.
*
* @return <code>byte</code> array elements of a WBXML document carrying the
*         same information in xml, in the same path order of elements.
*/
public static final byte [] encode
 ( final String xml , final String charset ) throws Exception
{
  return new WbxmlConverter( xml , charset ).wbxml ;
}


/**
* Encode XML String to <code>byte</code> elements of a WBXML document.
*
* @param xml Document represented in XML as a compliant UTF-8 CharacterSet.
* @param charset Character set is used for encoding XML text string data
* with a null character repesenting the empty string.  Common encodings include
* US-ASCII, ISO-8859-1, UTF-8, and UTF-16.
* @throws Exception in case of an encoding or decoding error.
*/
public WbxmlConverter( final String xml , final String charset )
 throws Exception
{
  this( xml , 0x11 , charset ) ;
}


/**
* Encode XML String to <code>byte</code> elements of a WBXML document.
*
* @param xml Document represented in XML as a compliant UTF-8 CharacterSet.
* @param version Document public identifier, written as a multi-byte integer
* after the WBXML version byte 0x03.
* @param charset Character set is used for encoding XML text string data
* with a null character repesenting the empty string.  Common encodings include
* US-ASCII, ISO-8859-1, UTF-8, and UTF-16.
* @throws Exception in case of an encoding or decoding error.
*/
public WbxmlConverter
 (final String xml , final int version , final String charset)
 throws Exception
{
  this.charset = charset ;

  wbxml = null ;
  this.xml = xml ;

  codePage = 0 ;

  final Vector head ;
  Vector stringTableHeader ;

  initTables() ;
  head = new Vector() ;
  stringTableHeader = new Vector() ;
  stringTableChunks = new Vector() ;
  stringTable = new String() ;
  stringTableSize = 0 ;
  bodyChunks = new Vector() ;

  writeByte( head , 0x03 ) ; // WBXML version.
  writeMultiByteInt( head , version ) ; // Public identifier.
  writeMultiByteInt( head , 0x6A ) ; // Charset = UTF-8 (MIBenum 106.)

  encodeElement( this.xml , null ) ;

  writeMultiByteInt( stringTableHeader , stringTableSize ) ;
  assemble( head , stringTableHeader ) ;
}


// Work Methods (for Wbxml2Xml) ====================================


// Construct an XML string from a WBXML data stream.  Note that WBXML is a
// byte-based protocol, in which a few elements actually take multiple bytes.
// The end result is that the "byte" of the data stream is capable of storing
// a value from 0x00 through 0xFF, which we refer to as an unsigned byte.
/** Internal use method (use the constructor).  */
private void parse( final byte [] b1 , final int length )
 throws Exception
{
  wbxml = b1 ;
  this.length = length ;
  position = 0 ;

  // Read the WBXML header: version, public identifier, charset and the
  // string table.
  codePage = 0 ; // Start in code page zero.
  xml = null ;
  stringTable = new String() ;
  readByte() ; // WBXML version.
  readMultiByteInt() ; // Public identifier.
  readMultiByteInt() ; // Charset.
  readStringTable() ; // Consume the string table, making an immutable cache.

  xmlBuffer = new StringBuffer() ;
  xmlBuffer.append( "<?xml version=\"1.0\" encoding="
   + "\"UTF-8\"?>" ) ;
  try {
    while( position < this.length ) {
      if( decodeToken( null ) )
        throw error ( "Mismatched start and end tags at position "
         + new Integer( position ).toString() ) ;
    } ;
  } catch( RuntimeException e ) {
    throw new Exception( getClass().getName() + ". " + e.getMessage() + ". "
     + e ) ;
  } ;
  xml = xmlBuffer.toString() ;
}


// Decode one token of element content.  Returns true on END.
private boolean decodeToken( final String name )
{
  boolean endFlag = false ;
  final int b ; // Unsigned byte.
  switch( b = readByte() ) {
  case 0x00  : // SWITCH_PAGE.
    codePage = readByte() ; // Unsigned byte.
    break ;
  case 0x01 : // END.
    endFlag = true ;
    break ;
  case 0x02 : // ENTITY.
    xmlBuffer.append( decodeEntity() ) ;
    break ;
  case 0x03 : // STR_I.
    xmlBuffer.append( readInlineString() ) ;
    break ;
  case 0x44 : // element: content = 1, attributes = 0, no token.
  case 0x84 : // element: content = 0, attributes = 1, no token.
  case 0xC4 : // element: content = 1, attributes = 1, no token (qua spec).
  case 0x04 : // LITERAL element: content = 0, attributes = 0.
    writeElementToken( b == 0x44 || b == 0xC4 , b == 0x84 || b == 0xC4 ) ;
    break ;
  case 0x80 : // EXT_T_0: value token.
    xmlBuffer.append( decodeTokenName() ) ;
    break ;
  case 0xC3 : { // OPAQUE.
    xmlBuffer.append( decodeTypedValue( name ) ) ;
    break ; }
  case 0x83 : // STR_T.
    xmlBuffer.append( escapeXml( readStringTableRef() ) ) ;
    break ;
  case 0x43 : // PI.
    throw error ( "Missing implementation; PI not implemented.  " +
     "position " + new Integer( position ).toString() ) ;
  default : { // Tag token of the current code page.
    final boolean content = ( ( b & 0x40 ) != 0 ) ;
    final boolean attributes = ( ( b & 0x80 ) != 0 ) ;
    final Object obj ;
    if( ( obj = codeTags.get( new Integer( ( b & 0x3F ) + 256 * codePage ) ) )
     == null )
      throw error ( "decodeTagState - Missing implementation; " + b
       + " not implemented. " + "position=" + new Integer( position ).toString()
     ) ;
    emitElement( ( String ) obj , content , attributes ) ;
  } } ;
  return endFlag ;
}


// Write an attribute with a known name, reading its value tokens up to
// END or the start of the next attribute.  A value that parses as an
// integer is written without quotes.
private void writeAttribute ( final String name , String v )
{
  if( v == null )
    v = "" ;
  xmlBuffer.append( " " + name + "=" ) ;
  for( int b1 ; true ; ) {
    switch( b1 = readByte() ) { // Unsigned byte.
    case 0x00 : // SWITCH_PAGE
      codePage = readByte() ; // Unsigned byte.
      continue ;
    case 0x01 : // END
    case 0x04 : // Next attribute (LITERAL).
    case 0x05 : // Next attribute (namespace).
    case 0x06 : // Next attribute (namespace).
    case 0x07 : // Next attribute (namespace).
      break ;
    case 0x02 : // ENTITY
      v += decodeEntity() ;
      continue ;
    case 0x03 : // STR_I
      v += readInlineString() ;
      continue ;
    case 0x83 : // STR_T
      v += escapeXml( readStringTableRef() ) ;
      continue ;
    case 0xC3 : { // OPAQUE
      v += decodeTypedValue( name ) ;
      continue ; }
    default :
      throw error ( "decodeAttribute - Missing implementation; " + b1
       + " not implemented. " + "position=" + new Integer( position ).
       toString() ) ;
    } ;
    break ; // Exit infinite loop at END or the next attribute.
  } ;
  position-- ; // Back up one byte so the terminating token is read again.
  try { // Attempt to write an un-quoted integer.
    final Integer testNStr = Integer.valueOf(v) ;
    xmlBuffer.append( testNStr ) ;
  } catch( Exception e ) {
    xmlBuffer.append( "\"" ) ;
    xmlBuffer.append( v ) ;
    xmlBuffer.append( "\"" ) ;
  } ;
}


// Decode one attribute of an element: a namespace, a LITERAL attribute or
// END.  Returns true on END.
private boolean decodeNamespace()
{
  boolean endFlag = false ;
  final int b ; // Unsigned byte.
  decode_code_page : { switch ( b = readByte() ) {
  case 0x00  : // SWITCH_PAGE; the page is skipped.
    readByte() ; // Unsigned.
    break decode_code_page ;
  case 0x01 : // END.
    endFlag = true ;
    break decode_code_page ;
  case 0x05 : // Wireless Village namespaces.
  case 0x06 :
  case 0x07 : {
    final String namespace = "http://www.wireless-village.org/" ;
    String namespaceV = ""
     + ( b == 0x05 ? namespace + "CSP" :
         b == 0x06 ? namespace + "PA" :
         b == 0x07 ? namespace + "TRC" : "" ) ;
    writeAttribute( "xmlns" , namespaceV ) ;
    } ;
    break decode_code_page ;
  case 0x08: // OMA namespaces.
  case 0x09:
  case 0x0a : {
    final String namespace = "http://www.openmobilealliance.org/DTD/WV-" ;
    String namespaceV = ""
     + ( b == 0x08 ? namespace + "CSP" :
         b == 0x09 ? namespace + "PA" :
         b == 0x0a ? namespace + "TRC" : "" ) ;
    writeAttribute( "xmlns" , namespaceV ) ;
    } ;
    break decode_code_page ;
  case 0x04 : // LITERAL attribute, named by a string table reference.
    writeAttribute( readStringTableName() , null ) ;
    break decode_code_page ;
  default : {
    throw error ( "Missing implementation; " + b +
     " not implemented. position=" + new Integer( position ).toString() ) ; }
  } } ; return endFlag ;
}


// Write an element found by its tag token.
private void emitElement
 ( final String tag , final boolean content , final boolean attributes )
{
  writeElement( tag , content , attributes ) ;
}


// Decode an OPAQUE value: an integer, or a packed date when the named
// element has a date type and the value is 6 bytes long.  Other values
// decode to the empty string.
private String decodeTypedValue ( final String name )
{
  final String type = ( String ) attrTypes.get( name.toUpperCase() ) ;
  final int length = readMultiByteInt() ;
  long value = 0 ;
  for( int i = 0 ; i < length ; i++ ) { // Unsigned byte.
    value = value * 256 + readByte() ;
  } ;
  if( type != null && type.equals( "I" ) )
    return String.valueOf( value ) ;
  if( type != null && type.equals( "D" ) && length == 6 ) {
    final long year  = ( value & 0x3FFC00000000L ) >> 34 ;
    final long month = ( value & 0x0003C0000000L ) >> 30 ;
    final long day   = ( value & 0x00003E000000L ) >> 25 ;
    final long hour  = ( value & 0x000001F00000L ) >> 20 ;
    final long min   = ( value & 0x0000000FC000L ) >> 14 ;
    final long sec   = ( value & 0x000000003F00L ) >> 8 ;
    final long fract = ( value & 0x0000000000FFL ) ;
    final StringBuffer v = new StringBuffer() ;
    v.append( year ) ; v.append( '.' ) ; v.append( month ) ; v.append( '.' ) ;
    v.append( day ) ; v.append( ' ' ) ; v.append( hour ) ; v.append( ':' ) ;
    v.append( min ) ; v.append( ':' ) ; v.append( sec ) ; v.append( ' ' ) ;
    v.append( fract ) ; return v.toString() ;
  } return "" ;
}


// Write a LITERAL element, whose name is a string table reference.
private void writeElementToken ( final boolean content , final boolean
 attributes )
{
  writeElement( readStringTableName() , content , attributes ) ;
}


// Read a string table reference used as an element or attribute name.
// Names cannot hold white space or XML delimiter characters.
private String readStringTableName()
{
  final String name = readStringTableRef() ;
  for( int i = 0 ; i < name.length() ; i++ ) {
    final char c = name.charAt( i ) ;
    if( Character.isWhitespace( c ) || "<>&\"'=/".indexOf( c ) >= 0 )
      throw error ( "Invalid name in string table at position " + new
       Integer( position ).toString() ) ;
  } ;
  return name ;
}


// Write an element to the xmlBuffer.  Start tag is written, and attributes
// are processed.
private void writeElement
 (final String value, final boolean content, final boolean attributes)
{
  xmlBuffer.append( "<" + value ) ;
  if( attributes )
    while( decodeNamespace() == false ) {} ;
  if( content ) {
    xmlBuffer.append( ">" ) ;
    decodeElement( value ) ;
    xmlBuffer.append( "</" + value + ">" ) ;
  } else
    xmlBuffer.append( "/>" ) ;
}


// Decode the content of an element up to its END token or the end of the
// data.
private void decodeElement ( final String tag )
{
  if( position >= length )
    throw error ( "Read beyond end of string" ) ;
  while( position < length && decodeToken( tag ) == false ) {}
}


// Decode an byte into an unsigned integer.
private int readByte ()
{
  if( position >= length )
    throw error ( "Read beyond end of string" ) ;
  return new Integer( unsignedByte( wbxml[ position++ ] ) ) ;
}


// Read a multi-byte unsigned integer: 7 bits per byte, most significant
// first, the high bit set on all but the last byte.
private int readMultiByteInt()
{
  int mb = 0 ;
  for( ; ; ) {
    final int b = unsignedByte( wbxml[ position++ ] ) ;
    mb = ( mb << 7 ) | ( b & 0x7F ) ;
    if( ( b & 0x80 ) == 0 )
      return mb ;
  }
}


/**
* Read an ENTITY code and return it as a numeric character reference.
*/
private String decodeEntity()
{
  final int code = readMultiByteInt() ;
  return "&#" + new Integer( code ).toString() + ";" ;
}


// Read a value token code and return its text.
private String decodeTokenName()
{
  final int code = readMultiByteInt() ;
  final Object obj ;
  if( ( obj = codeAttrs.get( new Integer( code ) ) ) != null )
    return ( String ) obj ;
  throw error ( "Unrecognized element code at position " + new Integer(
   position ).toString() ) ;
}


// Read an inline string, up to its null terminator or the end of the data,
// and escape it for XML.
private String readInlineString()
{
  final int maxStrLen = length ;
  final byte [] bytes = new byte[ maxStrLen ] ;
  int index = 0 ;
  int b ;
  while( position < length && ( b = wbxml[ position++ ] ) != 0 )
    bytes[ index++ ] = ( byte ) b ;
  String s ;
  try {
    if( index == length ) {
      s = escapeXml( new String( bytes , charset ) ) ;
    } else {
      final byte [] copy = new byte[ index ] ;
      System.arraycopy( bytes , 0 , copy , 0 , index ) ;
      s = escapeXml( new String( copy , charset ) ) ;
    } ; return s ;
  } catch( final UnsupportedEncodingException e ) {
    e.printStackTrace() ;
  } ;
  throw error ( "Missing null terminator in string at position " + new
   Integer( position ).toString() ) ;
}


// Find particular string in the string table, which resides as a set of
// strings separated by zero-byte value markers in this StringBuffer.
// Thus, for example, the pair of strings 'ABCDE' 'FGHI' would show as:
// 'ABCDE0FGHI0'.
private String readStringTableRef()
{
  final int offset = readMultiByteInt() ;
  final String value ;
  final int endIndex ;
  if( ( endIndex = stringTable.indexOf( ( char ) 0 , offset ) ) == -1
   || ( value = stringTable.substring( offset , endIndex ) ) == null )
    throw error ( "The specified string table value " + new Integer( offset ) +
     " does not exist in string table " + stringTable + " at position " +
     new Integer( position ).toString() ) ;
  return value ;
}


// Read in the string table and assume that position after the read,
// after consuming the string bytes from the byte stream, is the start
// of the data in the byte stream.  Construct the string table as an
// immutable value.
private void readStringTable()
{
  final int strTblength = readMultiByteInt() ;
  String subWBXML ;
  int offset = 0 ;
  final StringBuffer sT = new StringBuffer( strTblength ) ;
  for( int i = 0 ; i < strTblength ; i++ )
    if( wbxml[ i + position ] == 0 ) {
      subWBXML = "" ;
      if( i != offset ) {
        try {
          // Decode one null-terminated entry with the charset.
          subWBXML = new String( wbxml , offset + position, i - offset ,
           charset ) ;
        } catch( final UnsupportedEncodingException e ) {
          throw error ( "WBXMLConverter - " + charset + " not supported: " + e
           .getMessage() ) ;
        } ;
      } ;
      sT.append( subWBXML + ( char ) 0 ) ;
      offset = i + 1 ;
    } ;
  position += strTblength ;
  stringTable = sT.toString() ;
}


// Assemble the final byte message.
private void assemble( final Vector head , final Vector stringTableHeader )
{
  final int lenH         = head              != null ? totalLength( head )
   : 0 ;
  final int lenStTblHdr  = stringTableHeader != null ? totalLength(
   stringTableHeader ) : 0 ;
  final int lenStTbl     = stringTableSize ;
  final int lenBdy       = totalLength( bodyChunks ) ;
  wbxml = new byte[ lenH + lenStTblHdr + lenStTbl + lenBdy ] ;
  int offset = 0 ;
  offset = copyChunks( head , offset ) ;
  offset = copyChunks( stringTableHeader , offset ) ;
  offset = copyChunks( stringTableChunks , offset ) ;
  offset = copyChunks( bodyChunks , offset ) ;
}


// Get a total length of a vector of chunks of bytes.
private static int totalLength ( final Vector v )
{
  if( v != null ) {
    byte [] b ;
    int size = 0 ;
    for( int i = 0 ; i < v.size() ; i++ ) {
      b = ( byte[] ) v.elementAt( i ) ;
      size += b.length ;
    } ;
    return size ;
  } ;
  return 0 ;
}


// Copy the chunks into wbxml from offset on; returns the offset after them.
private int copyChunks ( final Vector v, int offset )
{
  if( v != null ) {
    final Enumeration enumeration = v.elements() ;
    while( enumeration.hasMoreElements() ) {
      final byte [] b = ( byte[] ) enumeration.nextElement() ;
      for( int i = 0 ; i < b.length ; ) {
        wbxml[ offset++ ] = b[ i++ ] ;
      }
    }
  } return offset ;
}


// Work Methods (for Xml2Wbxml)=====================================


// Extract TAG at location 0 (i.e., parseTagAt( xml , 0 ).
/** Decode tag at location 0.  */
public static final String [] parseTag ( final String xml )
{
  return parseTagAt( xml , 0 ) ;
}


// Return a String array containing the tag, (namespace) value, and content of
// the first token in xml that occurs at our after the start index position.
private static String [] parseTagAt ( final String xml , final int start )
{
  final int startTagOpen = xml.indexOf( "<" , start ) + "<".length() ;
  int endTagOpen = xml.indexOf( ">" , start ) ;
  if( endTagOpen > 0 ) {
    // Adjust for an immediate close ("/>") of an empty element.
    if( xml.charAt( endTagOpen - 1 ) == '/' )
      endTagOpen-- ;
  } ;
  final int endTagOrNSAttr ;
  final int endTagName = ( endTagOrNSAttr = xml.indexOf( " " , start ) ) < 0 ?
   endTagOpen : Math.min( endTagOpen, endTagOrNSAttr ) ;
  String tagName = null ;
  String namespace = null ;
  String content = null ;
  if( startTagOpen >= 0 && startTagOpen <= endTagName && endTagName <= xml
   .length() ) {
    tagName = xml.substring( startTagOpen , endTagName ) ;
    if( endTagOrNSAttr != -1 && endTagOpen > endTagOrNSAttr ) {
      namespace = xml.substring( endTagOrNSAttr + " ".length() + "xmlns=\"".
      length() , endTagOpen - "\"".length() ) ;
    } ;
    final int startContent = endTagOpen + ">".length() ;
    final int CLOSE_TAG_OPEN = xml.indexOf( "</" + tagName + ">" , start ) ;
    if( CLOSE_TAG_OPEN > startContent )
      content = xml.substring( startContent, CLOSE_TAG_OPEN ).trim() ;
  } ; return new String[] { tagName , namespace , content } ;
}


/**
* Parse local elements of an XML string, from start tags to a corresponding
* end tag, and return all element strings, without strings that are not tags
* within a particular tag.
*
* @param xml Document parsed into primary local element tags.
*
* @return Ordered vector, including all nested locally occurring tags.
*/
public static final Vector splitElements ( final String xml )
{
  if( xml == null )
    return null ;
  final Vector v = new Vector() ;
  String tagName ;
  int startIndex, endTagOpen, endTagName, endCloseTag ;
  for( int lastEndIndex = 0 ; ; ) {
    startIndex = xml.indexOf( "<" , lastEndIndex ) ;
    if( ( endTagOpen = xml.indexOf( ">" , lastEndIndex ) ) > 0
     && xml.charAt( endTagOpen - 1 ) == '/' ) {
      v.addElement( xml.substring( startIndex ,
       lastEndIndex = endTagOpen + 1 ).trim() ) ;
    } else {
      final int endSpaceAttr ;
      endTagName = ( endSpaceAttr = xml.indexOf( " " , startIndex ) )
       <= startIndex ? endTagOpen : Math.min( endTagOpen , endSpaceAttr
      ) ;
      tagName = null ;
      final boolean validStartEndIndex = startIndex >= 0
       && startIndex <= endTagName && endTagName <= xml.length() ;
      if( validStartEndIndex == false
       || ( endCloseTag = xml.indexOf( "</" + ( tagName = xml.
       substring( startIndex + 1 , endTagName ).trim() ) + ">" ,
       lastEndIndex) ) == -1 )
        break ;
      lastEndIndex = endCloseTag + tagName.length() + ">".length() + "</".
      length() ;
      v.addElement( xml.substring( startIndex , lastEndIndex ).trim() ) ;
    } ;
  } ;
  return v ;
}


// Return the length of the XML declaration that must be at the start of an
// XML string, or return -1 if no declaration exists.
private int xmlDeclarationLength ( final String xml )
{
  if( xml.indexOf( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" ) == 0 )
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length() ;
  return -1 ;
}


/**
* Encode XML, below a single root element, to bytes accumulated in
* <code>wbxml</code> <code>byte</code> array, recursively considering
* local element strings for structural analysis.
*
* @param xml An XML string for encoding as one or more tags with
* recursion on newly located elements.
*
* @param attrNSref Use of a shortcut - e.g., let all elements in a nested
*        element inherit a fixed Namespace value.  Any Namespace attribute in
*        the element with the same value is not mentioned, but the attribute is
*        assumed.  Pass <code>null</code> to ignore.
*/
private void encodeElement ( String xml , final String attrNSref )
{
  final String tag, content ;
  String namespace ;
  int declLen ;
  if( ( declLen = xmlDeclarationLength( xml ) ) > 0 )
    xml = xml.substring( declLen ) ;
  {
    final Object [] x = parseTag( xml ) ;
    tag = ( String ) x[ 0 ] ;
    content = ( String ) x[ 2 ] ;
    namespace = ( String ) x[ 1 ] ;
  } ;
  if( attrNSref != null && attrNSref.equals( namespace ) )
    namespace = null ;
  final Vector v = splitElements( content ) ;
  boolean contentFlag = false ;
  boolean attrFlag = false ;
  if( ( content == null || ( ( content != null ) ? content.length() == 0 :
  false ) ) == false || ( v != null && v.isEmpty() == false ) )
    contentFlag = true ;
  if( namespace != null && namespace.length() > 0 )
    attrFlag = true ;
  encodeTagToken( tag , contentFlag , attrFlag ) ;
  if( attrFlag ) {
    if( namespace != null && namespace.length() > 0 ) {
      final String freeNamespace = namespace ;
      if( encodeNamespace( "xmlns" , freeNamespace ) == false )
        encodeAttributeString( "xmlns" , freeNamespace ) ;
    } ;
    writeByte( bodyChunks , 0x01 ) ; // END.
  } ;
  if( contentFlag ) {
    if( v == null || v.isEmpty() )
      encodeAttributeValue( tag , content ) ;
    else {
      final Enumeration e = v.elements() ;
      while( e.hasMoreElements() ) {
        // Child elements omit a namespace equal to this element's one.
        encodeElement( ( String ) e.nextElement() , namespace ) ;
      } ;
    } ;
    writeByte( bodyChunks , 0x01 ) ; // END.
  } ;
}


// Encode namespace.
private boolean encodeNamespace ( final String name , String v )
{
  if( name.equals( "xmlns" ) == false )
    return false ;
  final String WV_CSP = "http://www.wireless-village.org/CSP" ;
  final String WV_PA = "http://www.wireless-village.org/PA" ;
  final String WV_TRC = "http://www.wireless-village.org/TRC" ;
  final String WV2_CSP = "http://www.openmobilealliance.org/DTD/WV-CSP" ;
  final String WV2_PA = "http://www.openmobilealliance.org/DTD/WV-PA" ;
  final String WV2_TRC = "http://www.openmobilealliance.org/DTD/WV-TRC" ;
  int namespaceBC = -1 ;
  if( v.startsWith( WV_CSP ) ) {
    namespaceBC = 0x05 ;
    v = v.substring( WV_CSP.length() ) ;
  } else if( v.startsWith( WV_PA ) ) {
    namespaceBC = 0x06 ;
    v = v.substring( WV_PA.length() ) ;
  } else if( v.startsWith( WV_TRC ) ) {
    namespaceBC = 0x07 ;
    v = v.substring( WV_TRC.length() ) ;
  } else if( v.startsWith( WV2_CSP ) ) {
    namespaceBC = 0x08 ;
    v = v.substring( WV2_CSP.length() ) ;
  } else if( v.startsWith( WV2_PA ) ) {
    namespaceBC = 0x09 ;
    v = v.substring( WV2_PA.length() ) ;
  } else if( v.startsWith( WV2_TRC ) ) {
    namespaceBC = 0x0a ;
    v = v.substring( WV2_TRC.length() ) ;
  } if( namespaceBC > 0 ) {
    writeByte( bodyChunks , namespaceBC ) ;
    if( v.length() > 0 )
      encodeInlineString( v ) ;
    return true ;
  } return false ;
}


// Encode an attribute named by a string table entry, with an inline value.
private void encodeAttributeString ( String n , final String v )
{
  writeByte( bodyChunks , 0x04 ) ; // LITERAL
  final int strTblIndex = addStringTableEntry( n ) ;
  writeMultiByteInt( bodyChunks , strTblIndex ) ;
  encodeInlineString( v ) ;
}


// Encode a value according to the type of the named element.
private void encodeAttributeValue ( final String name , final String v )
{
  final String type ;
  if( ( type = ( String ) attrTypes.get( name.toUpperCase() ) ) == null )
    encodeAttributeToken( v ) ;
  else if( type.equals( "B" ) ) // Boolean.
    encodeBoolValue( v ) ;
  else if( type.equals( "I" ) ) // Integer.
    encodeIntValue( v ) ;
  else if( type.equals( "D" ) ) // Date.
    encodeInlineString( v ) ;
  else if( type.equals( "S" ) ) // String.
    encodeInlineString( v ) ;
  else
    encodeAttributeToken( v ) ;
}



/**
* Set to <code>true</code> after a <code>PresenceSubList</code> tag is
* encoded, and to <code>false</code> after an <code>InviteType</code> tag.
* Chooses which of the two codes of the value <code>IM</code> is written:
* <code>imCodeAlt</code> when set, else <code>imCode</code>.
*/
private boolean altCodes = false ;


// The value IM has two codes, 0x12 and 0x68; attrCodes maps it to imValue,
// and altCodes chooses the code written.
private static final Integer imCodeAlt = new Integer( 0x68 ) ; // Attr.
private static final Integer imCode = new Integer( 0x12 ) ; // Attr.
private static final Integer imValue = new Integer( 0xFF ) ; // Value.
private static final Integer presenceSubListCode = new Integer( 0x23 ) ;
private static final Integer inviteTypeCode = new Integer( 0x118 ) ;
private void encodeAttributeToken ( final String v )
{
  final Object obj ;
  if( ( obj = attrCodes.get( v ) ) != null ) {
    Integer bComp = ( Integer ) obj ;
    // imValue stands for either code of the value IM.
    if( bComp.equals( imValue ) ) {
      if( altCodes ) {
        bComp = imCodeAlt ;
      } else {
        bComp = imCode ;
      } ;
    } ;
    final int b = bComp.intValue() ;
    writeByte( bodyChunks , 0x80 ) ; // EXT_T_0.
    writeByte( bodyChunks , b ) ;
  } else
    encodeInlineString( v ) ;
}


// Encode an integer value.
private void encodeIntValue ( final String v )
{
  final int bSI ;
  try {
    final Integer value = Integer.parseInt( v ) ;
    bSI = value.intValue() ;
  } catch( final NumberFormatException e ) {
    throw error ( "WBXMLConverter - Integer badly formatted: " + e.getMessage
     () ) ;
  } ;
  writeByte( bodyChunks , 0xC3 ) ; // OPAQUE.
  // Multi-byte length, then the value bytes, most significant first.
  final Vector tempChunk = new Vector() ;
  int rem ;
  int quo = bSI ;
  if( bSI >= 0 ) {
    do {
      writeByte( tempChunk , rem = quo % 0x100 ) ; // Modulo (remainder.)
      quo = ( ( quo - rem ) / 0x100 ) ; // Division (quotient.)
    } while( quo > 0 ) ;
  } ; writeMultiByteInt( bodyChunks , tempChunk.size() ) ;
  for( int i = tempChunk.size() - 1 ; i >= 0 ; i-- ) {
    final byte [] chunk = ( byte[] ) tempChunk.elementAt( i ) ;
    bodyChunks.addElement( chunk ) ;
  } ;
}


// Encode boolean value.
private void encodeBoolValue ( final String v )
{
  writeByte( bodyChunks , 0x80 ) ; // EXT_T_0.
  if( v.toLowerCase().startsWith( "y" ) || v.toLowerCase().startsWith( "t") )
    writeMultiByteInt( bodyChunks , 0x2C ) ; // WV token for Boolean 'true'.
  else
    writeMultiByteInt( bodyChunks , 0x0B ) ; // WV token for Boolean 'false'.
}


// Used for both attributes and content.  Writes the unescaped string as a
// null-terminated inline string (STR_I).
private void encodeInlineString ( final String n )
{
  final byte [] ba1 ;
  try {
    ba1 = unescapeXml( n , 0 ).getBytes( charset ) ;
  } catch( final UnsupportedEncodingException e ) {
    throw error ( "WBXMLConverter - " + charset + " not supported: " + e
     .getMessage() ) ;
  } ;
  final byte [] b2 = new byte[ ba1.length + 1 ] ;
  int i = 0 ;
  for( ; i < ba1.length ; i++ ) {
    b2[ i ] = ba1[ i ] ;
  } ;
  b2[ ba1.length ] = 0 ; // Null-terminate the string.
  writeByte( bodyChunks , 0x03 ) ; // STR_I.
  bodyChunks.addElement( b2 ) ;
}


// Encode the start of an element: a code page switch if needed, then the
// tag token with the attribute and content flags.  Unknown tags are written
// as LITERAL with a string table reference.
private void encodeTagToken
 (final String tag, final boolean contentFlag, final boolean attrFlag)
{
  final Object obj ;
  int b1 ;
  if( ( obj = tagCodes.get( tag ) ) != null ) {
    Integer bComp = ( Integer ) obj ;
    if( bComp.equals( presenceSubListCode ) ) {
      altCodes = true ;
    } else if( bComp.equals( inviteTypeCode ) ) {
      altCodes = false ;
    } ;
    final int b = bComp.intValue() ;

    final int cP ;
    b1 = b & 0xFF ;
    if( codePage != ( cP = ( b & 0xFF00 ) >> 8 ) ) {
      writeByte( bodyChunks , 0x00 ) ; // Switch page.
      writeByte( bodyChunks , cP ) ; // Page number (high byte of the code.)
      codePage = cP ;
    } ;
  } else { // Assume that the token is a non-reserved or non-recognized token.
    b1 = 0x04 ; // LITERAL.
  } ; if( attrFlag == true )
    b1 |= 0x80 ;
  if( contentFlag == true )
    b1 |= 0x40 ;

  // Initial byte, the first byte written.
  writeByte( bodyChunks , b1 ) ;


  if( obj == null ) { // Non-recognized tag.
    // The tag name goes to the string table and is referenced by index.
    final int strTblIndex = addStringTableEntry( tag ) ;
    writeMultiByteInt( bodyChunks , strTblIndex ) ;
  } ;
}


// Add a string to the string table, returning its byte offset.  The
// encoded entries are kept in stringTableChunks, and their text in
// stringTable for look-up.
private int addStringTableEntry ( final String tag )
{
  // NUL-terminated string.
  int lastIndex ;
  if( ( lastIndex = stringTable.indexOf( tag + ( char ) 0 ) ) > 0 )
    return lastIndex ;
  lastIndex = stringTableSize ;
  final byte [] b3 ;
  try {
    b3 = tag.getBytes( charset ) ;
  } catch( final UnsupportedEncodingException e ) {
    throw error ( "WBXMLConverter - " + charset + " not supported: " + e
     .getMessage() ) ;
  } ; final byte [] b4 = new byte[ b3.length + 1 ] ;
  int i = 0 ;
  for( ; i < b3.length ; i++ ) {
    b4[ i ] = b3[ i ] ;
  } ; b4[ b3.length ] = 0 ; // Null-terminate the string.
  stringTableSize += b3.length + 1 ;
  stringTableChunks.addElement( b4 ) ;
  stringTable = stringTable + tag + ( char ) 0 ;
  return lastIndex ;
}


/**
* Build a <code>RuntimeException</code> describing a conversion error, with
* the bytes assembled so far, the message and the XML decoded so far.
*
* @param errorMessage Error string included in the returned
* <code>RuntimeException</code>, which should be used immediately with a
* throw.
*/
private final RuntimeException error( final String errorMessage )
{
  final StringBuffer report = new StringBuffer() ;
  assemble( ( Vector ) null , ( Vector ) null ) ;
  if( wbxml.length > 0 ) {
    report.append( wbxml ) ;
    report.append( "\r\n" ) ;
  } else
    report.append( "<Empty>\r\n" ) ;
  report.append( errorMessage + "\r\n" ) ;
  report.append( xmlBuffer ) ;
  return
   new RuntimeException( report.toString() ) ;
}


/**
* Qualify and write <code>Vector</code> as a single byte with
* individual bits carrying the whole of the value (from
* [0x00 to 0xFF], or [byte(0x00) to byte(-0x01)].)
*
* @param v Where byte result is appended to the <code>Vector</code>.
* @param b Value of the byte written.
*/
private static void writeByte ( final Vector v, final int b )
{
  final byte [] ba = new byte[ 1 ] ;
  ba[ 0 ] = Integer.valueOf( b ).byteValue() ;
  v.addElement( ba ) ;
}


/**
* Write value as a multi-byte number, according to the WBXML specification.
*
* @param v Where byte result is appended to the <code>Vector</code>.
* @param b Value written.
*/
private static void writeMultiByteInt ( final Vector v, final int b )
{
  final byte [] ba = new byte[ 5 ] ;
  int count = 0 ;
  for( int k = b ; ; ) {
    final int modulo = ( k & 0x7F ) ;
    ba[ count++ ] = ( byte ) modulo ;
    k = k >> 7 ; if( k == 0 )
      break ;
  } ;
  final byte [] copyBytes = new byte[ count ] ;
  int index = 0 ;
  for( int i = count ; i > 1 ; ) {
    copyBytes[ index++ ] = ( byte ) ( ba[ --i ] | ( byte ) 0x80 ) ;
  } ; copyBytes[ index ] = ba[ 0 ] ;
  v.addElement( copyBytes ) ;
}


// Tag, value and type tables.
private static final Hashtable tagCodes = new Hashtable() ;
private static final Hashtable codeTags = new Hashtable() ;
private static final Hashtable attrCodes = new Hashtable( 110 ) ;
private static final Hashtable codeAttrs = new Hashtable( 110 ) ;
private static final String [] booleanNames = {
  "Acceptance" , "AllFunctionsRequest" , "AnyContent" , "CapabilityRequest" ,
  "CompletionFlag" , "DefaultList" , "DeliveryReport" , "InUse" , "JoinGroup"
, "Poll" , "SubscribeNotification" , "ReceiveList" , "AutoSubscribe" , "CIR" }
; private static final String [] integerNames = {
  "AcceptedCharSet" , "AcceptedContentLength" , "Code" , "ContentSize" ,
  "KeepAliveTime" , "MessageCount" , "MultiTrans" , "ParserSize" ,
  "SearchFindings" , "SearchID" , "SearchIndex" , "SearchLimit" ,
  "ServerPollMin" , "TCPPort" , "TimeToLive" , "UDPPort" , "Validity" ,
  "HistoryPeriod" , "MaxActiveUsers" } ; private static final String []
dateNames = { "DateTime" , "DeliveryTime" } ; private static final String [
] stringNames = { "ContentData" , "DefaultContactList" , "Description" ,
  "Domain" , "InviteNote" , "Name" , "Password" , "ResponseNote" ,
  "SearchString" , "SessionCookie" , "SessionID" } ; private static final
Hashtable attrTypes = new Hashtable() ;
/** Fill the tag, value and type tables.  */
public static final void initTables()
{
  // WV tags.
  tagCodes.put( "Acceptance" , new Integer( 0x05 ) ) ;
  tagCodes.put( "AddList" , new Integer( 0x06 ) ) ;
  tagCodes.put( "AddNickList" , new Integer( 0x07 ) ) ;
  tagCodes.put( "SName" , new Integer( 0x08 ) ) ;
  tagCodes.put( "WV-CSP-Message" , new Integer( 0x09 ) ) ;
  tagCodes.put( "ClientID" , new Integer( 0x0A ) ) ;
  tagCodes.put( "Code" , new Integer( 0x0B ) ) ;
  tagCodes.put( "ContactList" , new Integer( 0x0C ) ) ;
  tagCodes.put( "ContentData" , new Integer( 0x0D ) ) ;
  tagCodes.put( "ContentEncoding" , new Integer( 0x0E ) ) ;
  tagCodes.put( "ContentSize" , new Integer( 0x0F ) ) ;
  tagCodes.put( "ContentType" , new Integer( 0x10 ) ) ;
  tagCodes.put( "DateTime" , new Integer( 0x11 ) ) ;
  tagCodes.put( "Description" , new Integer( 0x12 ) ) ;
  tagCodes.put( "DetailedResult" , new Integer( 0x13 ) ) ;
  tagCodes.put( "EntityList" , new Integer( 0x14 ) ) ;
  tagCodes.put( "Group" , new Integer( 0x15 ) ) ;
  tagCodes.put( "GroupID" , new Integer( 0x16 ) ) ;
  tagCodes.put( "GroupList" , new Integer( 0x17 ) ) ;
  tagCodes.put( "InUse" , new Integer( 0x18 ) ) ;
  tagCodes.put( "Logo" , new Integer( 0x19 ) ) ;
  tagCodes.put( "MessageCount" , new Integer( 0x1A ) ) ;
  tagCodes.put( "MessageID" , new Integer( 0x1B ) ) ;
  tagCodes.put( "MessageURI" , new Integer( 0x1C ) ) ;
  tagCodes.put( "MSISDN" , new Integer( 0x1D ) ) ;
  tagCodes.put( "Name" , new Integer( 0x1E ) ) ;
  tagCodes.put( "NickList" , new Integer( 0x1F ) ) ;
  tagCodes.put( "NickName" , new Integer( 0x20 ) ) ;
  tagCodes.put( "Poll" , new Integer( 0x21 ) ) ;
  tagCodes.put( "Presence" , new Integer( 0x22 ) ) ;
  tagCodes.put( "PresenceSubList" , presenceSubListCode ) ;
  tagCodes.put( "PresenceValue" , new Integer( 0x24 ) ) ;
  tagCodes.put( "Property" , new Integer( 0x25 ) ) ;
  tagCodes.put( "Qualifier" , new Integer( 0x26 ) ) ;
  tagCodes.put( "Recipient" , new Integer( 0x27 ) ) ;
  tagCodes.put( "RemoveList" , new Integer( 0x28 ) ) ;
  tagCodes.put( "RemoveNickList" , new Integer( 0x29 ) ) ;
  tagCodes.put( "Result" , new Integer( 0x2A ) ) ;
  tagCodes.put( "ScreenName" , new Integer( 0x2B ) ) ;
  tagCodes.put( "Sender" , new Integer( 0x2C ) ) ;
  tagCodes.put( "Session" , new Integer( 0x2D ) ) ;
  tagCodes.put( "SessionDescriptor" , new Integer( 0x2E ) ) ;
  tagCodes.put( "SessionID" , new Integer( 0x2F ) ) ;
  tagCodes.put( "SessionType" , new Integer( 0x30 ) ) ;
  tagCodes.put( "Status" , new Integer( 0x31 ) ) ;
  tagCodes.put( "Transaction" , new Integer( 0x32 ) ) ;
  tagCodes.put( "TransactionContent" , new Integer( 0x33 ) ) ;
  tagCodes.put( "TransactionDescriptor" , new Integer( 0x34 ) ) ;
  tagCodes.put( "TransactionID" , new Integer( 0x35 ) ) ;
  tagCodes.put( "TransactionMode" , new Integer( 0x36 ) ) ;
  tagCodes.put( "URL" , new Integer( 0x37 ) ) ;
  tagCodes.put( "URLList" , new Integer( 0x38 ) ) ;
  tagCodes.put( "User" , new Integer( 0x39 ) ) ;
  tagCodes.put( "UserID" , new Integer( 0x3A ) ) ;
  tagCodes.put( "UserList" , new Integer( 0x3B ) ) ;
  tagCodes.put( "Validity" , new Integer( 0x3C ) ) ;
  tagCodes.put( "Value" , new Integer( 0x3D ) ) ;
  tagCodes.put( "AgreedCapabilityList" , new Integer( 0x13A ) ) ;
  tagCodes.put( "AllFunctions" , new Integer( 0x105 ) ) ;
  tagCodes.put( "AllFunctionsRequest" , new Integer( 0x106 ) ) ;
  tagCodes.put( "CancelInvite-Request" , new Integer( 0x107 ) ) ;
  tagCodes.put( "CancelInviteUser-Request" , new Integer( 0x108 ) ) ;
  tagCodes.put( "Capability" , new Integer( 0x109 ) ) ;
  tagCodes.put( "CapabilityList" , new Integer( 0x10A ) ) ;
  tagCodes.put( "CapabilityRequest" , new Integer( 0x10B ) ) ;
  tagCodes.put( "ClientCapability-Request" , new Integer( 0x10C ) ) ;
  tagCodes.put( "ClientCapability-Response" , new Integer( 0x10D ) ) ;
  tagCodes.put( "DigestBytes" , new Integer( 0x10E ) ) ;
  tagCodes.put( "DigestSchema" , new Integer( 0x10F ) ) ;
  tagCodes.put( "Disconnect" , new Integer( 0x110 ) ) ;
  tagCodes.put( "Functions" , new Integer( 0x111 ) ) ;
  tagCodes.put( "GetSPInfo-Request" , new Integer( 0x112 ) ) ;
  tagCodes.put( "GetSPInfo-Response" , new Integer( 0x113 ) ) ;
  tagCodes.put( "InviteID" , new Integer( 0x114 ) ) ;
  tagCodes.put( "InviteNote" , new Integer( 0x115 ) ) ;
  tagCodes.put( "Invite-Request" , new Integer( 0x116 ) ) ;
  tagCodes.put( "Invite-Response" , new Integer( 0x117 ) ) ;
  tagCodes.put( "InviteType" , inviteTypeCode ) ;
  tagCodes.put( "InviteUser-Request" , new Integer( 0x119 ) ) ;
  tagCodes.put( "InviteUser-Response" , new Integer( 0x11A ) ) ;
  tagCodes.put( "KeepAlive-Request" , new Integer( 0x11B ) ) ;
  tagCodes.put( "KeepAliveTime" , new Integer( 0x11C ) ) ;
  tagCodes.put( "Login-Request" , new Integer( 0x11D ) ) ;
  tagCodes.put( "Login-Response" , new Integer( 0x11E ) ) ;
  tagCodes.put( "Logout-Request" , new Integer( 0x11F ) ) ;
  tagCodes.put( "Nonce" , new Integer( 0x120 ) ) ;
  tagCodes.put( "Password" , new Integer( 0x121 ) ) ;
  tagCodes.put( "Polling-Request" , new Integer( 0x122 ) ) ;
  tagCodes.put( "ResponseNote" , new Integer( 0x123 ) ) ;
  tagCodes.put( "SearchElement" , new Integer( 0x124 ) ) ;
  tagCodes.put( "SearchFindings" , new Integer( 0x125 ) ) ;
  tagCodes.put( "SearchID" , new Integer( 0x126 ) ) ;
  tagCodes.put( "SearchIndex" , new Integer( 0x127 ) ) ;
  tagCodes.put( "SearchLimit" , new Integer( 0x128 ) ) ;
  tagCodes.put( "KeepAlive-Response" , new Integer( 0x129 ) ) ;
  tagCodes.put( "SearchPairList" , new Integer( 0x12A ) ) ;
  tagCodes.put( "Search-Request" , new Integer( 0x12B ) ) ;
  tagCodes.put( "Search-Response" , new Integer( 0x12C ) ) ;
  tagCodes.put( "SearchResult" , new Integer( 0x12D ) ) ;
  tagCodes.put( "Service-Request" , new Integer( 0x12E ) ) ;
  tagCodes.put( "Service-Response" , new Integer( 0x12F ) ) ;
  tagCodes.put( "SessionCookie" , new Integer( 0x130 ) ) ;
  tagCodes.put( "StopSearch-Request" , new Integer( 0x131 ) ) ;
  tagCodes.put( "TimeToLive" , new Integer( 0x132 ) ) ;
  tagCodes.put( "SearchString" , new Integer( 0x133 ) ) ;
  tagCodes.put( "CompletionFlag" , new Integer( 0x134 ) ) ;
  tagCodes.put( "Extended-Request" , new Integer( 0x138 ) ) ;
  tagCodes.put( "Extended-Response" , new Integer( 0x139 ) ) ;
  tagCodes.put( "ExtendedData" , new Integer( 0x13B ) ) ;
  tagCodes.put( "ReceiveList" , new Integer( 0x136 ) ) ;
  tagCodes.put( "VerifyID-Request" , new Integer( 0x137 ) ) ;
  tagCodes.put( "OtherServer" , new Integer( 0x13C ) ) ;
  tagCodes.put( "PresenceAttributeNSName" , new Integer( 0x13D ) ) ;
  tagCodes.put( "SessionNSName" , new Integer( 0x13E ) ) ;
  tagCodes.put( "TransactionNSName" , new Integer( 0x13F ) ) ;
  tagCodes.put( "ADDGM" , new Integer( 0x205 ) ) ;
  tagCodes.put( "AttListFunc" , new Integer( 0x206 ) ) ;
  tagCodes.put( "BLENT" , new Integer( 0x207 ) ) ;
  tagCodes.put( "CAAUT" , new Integer( 0x208 ) ) ;
  tagCodes.put( "CAINV" , new Integer( 0x209 ) ) ;
  tagCodes.put( "CALI" , new Integer( 0x20A ) ) ;
  tagCodes.put( "CCLI" , new Integer( 0x20B ) ) ;
  tagCodes.put( "ContListFunc" , new Integer( 0x20C ) ) ;
  tagCodes.put( "CREAG" , new Integer( 0x20D ) ) ;
  tagCodes.put( "DALI" , new Integer( 0x20E ) ) ;
  tagCodes.put( "DCLI" , new Integer( 0x20F ) ) ;
  tagCodes.put( "DELGR" , new Integer( 0x210 ) ) ;
  tagCodes.put( "FundamentalFeat" , new Integer( 0x211 ) ) ;
  tagCodes.put( "FWMSG" , new Integer( 0x212 ) ) ;
  tagCodes.put( "GALS" , new Integer( 0x213 ) ) ;
  tagCodes.put( "GCLI" , new Integer( 0x214 ) ) ;
  tagCodes.put( "GETGM" , new Integer( 0x215 ) ) ;
  tagCodes.put( "GETGP" , new Integer( 0x216 ) ) ;
  tagCodes.put( "GETLM" , new Integer( 0x217 ) ) ;
  tagCodes.put( "GETM" , new Integer( 0x218 ) ) ;
  tagCodes.put( "GETPR" , new Integer( 0x219 ) ) ;
  tagCodes.put( "GETSPI" , new Integer( 0x21A ) ) ;
  tagCodes.put( "GETWL" , new Integer( 0x21B ) ) ;
  tagCodes.put( "GLBLU" , new Integer( 0x21C ) ) ;
  tagCodes.put( "GRCHN" , new Integer( 0x21D ) ) ;
  tagCodes.put( "GroupAuthFunc" , new Integer( 0x21E ) ) ;
  tagCodes.put( "GroupFeat" , new Integer( 0x21F ) ) ;
  tagCodes.put( "GroupMgmtFunc" , new Integer( 0x220 ) ) ;
  tagCodes.put( "GroupUseFunc" , new Integer( 0x221 ) ) ;
  tagCodes.put( "IMAuthFunc" , new Integer( 0x222 ) ) ;
  tagCodes.put( "IMFeat" , new Integer( 0x223 ) ) ;
  tagCodes.put( "IMReceiveFunc" , new Integer( 0x224 ) ) ;
  tagCodes.put( "IMSendFunc" , new Integer( 0x225 ) ) ;
  tagCodes.put( "INVIT" , new Integer( 0x226 ) ) ;
  tagCodes.put( "InviteFunc" , new Integer( 0x227 ) ) ;
  tagCodes.put( "MBRAC" , new Integer( 0x228 ) ) ;
  tagCodes.put( "MCLS" , new Integer( 0x229 ) ) ;
  tagCodes.put( "MF" , new Integer( 0x23D ) ) ;
  tagCodes.put( "MG" , new Integer( 0x23E ) ) ;
  tagCodes.put( "MM" , new Integer( 0x23F ) ) ;
  tagCodes.put( "MDELIV" , new Integer( 0x22A ) ) ;
  tagCodes.put( "NEWM" , new Integer( 0x22B ) ) ;
  tagCodes.put( "NOTIF" , new Integer( 0x22C ) ) ;
  tagCodes.put( "PresenceAuthFunc" , new Integer( 0x22D ) ) ;
  tagCodes.put( "PresenceDeliverFunc" , new Integer( 0x22E ) ) ;
  tagCodes.put( "PresenceFeat" , new Integer( 0x22F ) ) ;
  tagCodes.put( "REACT" , new Integer( 0x230 ) ) ;
  tagCodes.put( "REJCM" , new Integer( 0x231 ) ) ;
  tagCodes.put( "REJEC" , new Integer( 0x232 ) ) ;
  tagCodes.put( "RMVGM" , new Integer( 0x233 ) ) ;
  tagCodes.put( "SearchFunc" , new Integer( 0x234 ) ) ;
  tagCodes.put( "ServiceFunc" , new Integer( 0x235 ) ) ;
  tagCodes.put( "SETD" , new Integer( 0x236 ) ) ;
  tagCodes.put( "SETGP" , new Integer( 0x237 ) ) ;
  tagCodes.put( "SRCH" , new Integer( 0x238 ) ) ;
  tagCodes.put( "STSRC" , new Integer( 0x239 ) ) ;
  tagCodes.put( "SUBGCN" , new Integer( 0x23A ) ) ;
  tagCodes.put( "UPDPR" , new Integer( 0x23B ) ) ;
  tagCodes.put( "WVCSPFeat" , new Integer( 0x23C ) ) ;
  tagCodes.put( "AcceptedCharSet" , new Integer( 0x305 ) ) ;
  tagCodes.put( "AcceptedContentLength" , new Integer( 0x306 ) ) ;
  tagCodes.put( "AcceptedContentType" , new Integer( 0x307 ) ) ;
  tagCodes.put( "AcceptedTransferEncoding" , new Integer( 0x308 ) ) ;
  tagCodes.put( "AnyContent" , new Integer( 0x309 ) ) ;
  tagCodes.put( "DefaultLanguage" , new Integer( 0x30A ) ) ;
  tagCodes.put( "InitialDeliveryMethod" , new Integer( 0x30B ) ) ;
  tagCodes.put( "MultiTrans" , new Integer( 0x30C ) ) ;
  tagCodes.put( "ParserSize" , new Integer( 0x30D ) ) ;
  tagCodes.put( "ServerPollMin" , new Integer( 0x30E ) ) ;
  tagCodes.put( "SupportedBearer" , new Integer( 0x30F ) ) ;
  tagCodes.put( "SupportedCIRMethod" , new Integer( 0x310 ) ) ;
  tagCodes.put( "TCPAddress" , new Integer( 0x311 ) ) ;
  tagCodes.put( "TCPPort" , new Integer( 0x312 ) ) ;
  tagCodes.put( "UDPPort" , new Integer( 0x313 ) ) ;
  tagCodes.put( "CancelAuth-Request" , new Integer( 0x405 ) ) ;
  tagCodes.put( "ContactListProperties" , new Integer( 0x406 ) ) ;
  tagCodes.put( "CreateAttributeList-Request" , new Integer( 0x407 ) ) ;
  tagCodes.put( "CreateList-Request" , new Integer( 0x408 ) ) ;
  tagCodes.put( "DefaultAttributeList" , new Integer( 0x409 ) ) ;
  tagCodes.put( "DefaultContactList" , new Integer( 0x40A ) ) ;
  tagCodes.put( "DefaultList" , new Integer( 0x40B ) ) ;
  tagCodes.put( "DeleteAttributeList-Request" , new Integer( 0x40C ) ) ;
  tagCodes.put( "DeleteList-Request" , new Integer( 0x40D ) ) ;
  tagCodes.put( "GetAttributeList-Request" , new Integer( 0x40E ) ) ;
  tagCodes.put( "GetAttributeList-Response" , new Integer( 0x40F ) ) ;
  tagCodes.put( "GetList-Request" , new Integer( 0x410 ) ) ;
  tagCodes.put( "GetList-Response" , new Integer( 0x411 ) ) ;
  tagCodes.put( "GetPresence-Request" , new Integer( 0x412 ) ) ;
  tagCodes.put( "GetPresence-Response" , new Integer( 0x413 ) ) ;
  tagCodes.put( "GetReactiveAuthStatus-Request" , new Integer( 0x41F ) ) ;
  tagCodes.put( "GetReactiveAuthStatus-Response" , new Integer( 0x420 ) ) ;
  tagCodes.put( "GetWatcherList-Request" , new Integer( 0x414 ) ) ;
  tagCodes.put( "GetWatcherList-Response" , new Integer( 0x415 ) ) ;
  tagCodes.put( "ListManage-Request" , new Integer( 0x416 ) ) ;
  tagCodes.put( "ListManage-Response" , new Integer( 0x417 ) ) ;
  tagCodes.put( "UnsubscribePresence-Request" , new Integer( 0x418 ) ) ;
  tagCodes.put( "PresenceAuth-Request" , new Integer( 0x419 ) ) ;
  tagCodes.put( "PresenceAuth-User" , new Integer( 0x41A ) ) ;
  tagCodes.put( "PresenceNotification-Request" , new Integer( 0x41B ) ) ;
  tagCodes.put( "UpdatePresence-Request" , new Integer( 0x41C ) ) ;
  tagCodes.put( "SubscribePresence-Request" , new Integer( 0x41D ) ) ;
  tagCodes.put( "AutoSubscribe" , new Integer( 0x41E ) ) ;
  tagCodes.put( "Accuracy" , new Integer( 0x505 ) ) ;
  tagCodes.put( "Address" , new Integer( 0x506 ) ) ;
  tagCodes.put( "AddrPref" , new Integer( 0x507 ) ) ;
  tagCodes.put( "Alias" , new Integer( 0x508 ) ) ;
  tagCodes.put( "Altitude" , new Integer( 0x509 ) ) ;
  tagCodes.put( "Building" , new Integer( 0x50A ) ) ;
  tagCodes.put( "Caddr" , new Integer( 0x50B ) ) ;
  tagCodes.put( "City" , new Integer( 0x50C ) ) ;
  tagCodes.put( "ClientInfo" , new Integer( 0x50D ) ) ;
  tagCodes.put( "ClientProducer" , new Integer( 0x50E ) ) ;
  tagCodes.put( "ClientType" , new Integer( 0x50F ) ) ;
  tagCodes.put( "ClientVersion" , new Integer( 0x510 ) ) ;
  tagCodes.put( "CommC" , new Integer( 0x511 ) ) ;
  tagCodes.put( "CommCap" , new Integer( 0x512 ) ) ;
  tagCodes.put( "ContactInfo" , new Integer( 0x513 ) ) ;
  tagCodes.put( "ContainedvCard" , new Integer( 0x514 ) ) ;
  tagCodes.put( "Country" , new Integer( 0x515 ) ) ;
  tagCodes.put( "Crossing1" , new Integer( 0x516 ) ) ;
  tagCodes.put( "Crossing2" , new Integer( 0x517 ) ) ;
  tagCodes.put( "DevManufacturer" , new Integer( 0x518 ) ) ;
  tagCodes.put( "DirectContent" , new Integer( 0x519 ) ) ;
  tagCodes.put( "FreeTextLocation" , new Integer( 0x51A ) ) ;
  tagCodes.put( "GeoLocation" , new Integer( 0x51B ) ) ;
  tagCodes.put( "Language" , new Integer( 0x51C ) ) ;
  tagCodes.put( "Latitude" , new Integer( 0x51D ) ) ;
  tagCodes.put( "Longitude" , new Integer( 0x51E ) ) ;
  tagCodes.put( "Model" , new Integer( 0x51F ) ) ;
  tagCodes.put( "NamedArea" , new Integer( 0x520 ) ) ;
  tagCodes.put( "OnlineStatus" , new Integer( 0x521 ) ) ;
  tagCodes.put( "PLMN" , new Integer( 0x522 ) ) ;
  tagCodes.put( "PrefC" , new Integer( 0x523 ) ) ;
  tagCodes.put( "PreferredContacts" , new Integer( 0x524 ) ) ;
  tagCodes.put( "PreferredLanguage" , new Integer( 0x525 ) ) ;
  tagCodes.put( "ReferredContent" , new Integer( 0x526 ) ) ;
  tagCodes.put( "ReferredvCard" , new Integer( 0x527 ) ) ;
  tagCodes.put( "Registration" , new Integer( 0x528 ) ) ;
  tagCodes.put( "StatusContent" , new Integer( 0x529 ) ) ;
  tagCodes.put( "StatusMood" , new Integer( 0x52A ) ) ;
  tagCodes.put( "StatusText" , new Integer( 0x52B ) ) ;
  tagCodes.put( "Street" , new Integer( 0x52C ) ) ;
  tagCodes.put( "TimeZone" , new Integer( 0x52D ) ) ;
  tagCodes.put( "UserAvailability" , new Integer( 0x52E ) ) ;
  tagCodes.put( "Cap" , new Integer( 0x52F ) ) ;
  tagCodes.put( "Cname" , new Integer( 0x530 ) ) ;
  tagCodes.put( "Contact" , new Integer( 0x531 ) ) ;
  tagCodes.put( "Cpriority" , new Integer( 0x532 ) ) ;
  tagCodes.put( "Cstatus" , new Integer( 0x533 ) ) ;
  tagCodes.put( "Note" , new Integer( 0x534 ) ) ;
  tagCodes.put( "Inf_link" , new Integer( 0x537 ) ) ;
  tagCodes.put( "InfoLink" , new Integer( 0x538 ) ) ;
  tagCodes.put( "Link" , new Integer( 0x539 ) ) ;
  tagCodes.put( "Zone" , new Integer( 0x535 ) ) ;
  tagCodes.put( "BlockList" , new Integer( 0x605 ) ) ;
  tagCodes.put( "BlockEntity-Request" , new Integer( 0x606 ) ) ;
  tagCodes.put( "DeliveryMethod" , new Integer( 0x607 ) ) ;
  tagCodes.put( "DeliveryReport" , new Integer( 0x608 ) ) ;
  tagCodes.put( "DeliveryReport-Request" , new Integer( 0x609 ) ) ;
  tagCodes.put( "ForwardMessage-Request" , new Integer( 0x60A ) ) ;
  tagCodes.put( "GetBlockedList-Request" , new Integer( 0x60B ) ) ;
  tagCodes.put( "GetBlockedList-Response" , new Integer( 0x60C ) ) ;
  tagCodes.put( "GetMessageList-Request" , new Integer( 0x60D ) ) ;
  tagCodes.put( "GetMessageList-Response" , new Integer( 0x60E ) ) ;
  tagCodes.put( "GetMessage-Request" , new Integer( 0x60F ) ) ;
  tagCodes.put( "GetMessage-Response" , new Integer( 0x610 ) ) ;
  tagCodes.put( "GrantList" , new Integer( 0x611 ) ) ;
  tagCodes.put( "MessageDelivered" , new Integer( 0x612 ) ) ;
  tagCodes.put( "MessageInfo" , new Integer( 0x613 ) ) ;
  tagCodes.put( "MessageNotification" , new Integer( 0x614 ) ) ;
  tagCodes.put( "NewMessage" , new Integer( 0x615 ) ) ;
  tagCodes.put( "RejectMessage-Request" , new Integer( 0x616 ) ) ;
  tagCodes.put( "SendMessage-Request" , new Integer( 0x617 ) ) ;
  tagCodes.put( "SendMessage-Response" , new Integer( 0x618 ) ) ;
  tagCodes.put( "SetDeliveryMethod-Request" , new Integer( 0x619 ) ) ;
  tagCodes.put( "DeliveryTime" , new Integer( 0x61A ) ) ;
  tagCodes.put( "AddGroupMembers-Request" , new Integer( 0x705 ) ) ;
  tagCodes.put( "Admin" , new Integer( 0x706 ) ) ;
  tagCodes.put( "CreateGroup-Request" , new Integer( 0x707 ) ) ;
  tagCodes.put( "DeleteGroup-Request" , new Integer( 0x708 ) ) ;
  tagCodes.put( "GetGroupMembers-Request" , new Integer( 0x709 ) ) ;
  tagCodes.put( "GetGroupMembers-Response" , new Integer( 0x70A ) ) ;
  tagCodes.put( "GetGroupProps-Request" , new Integer( 0x70B ) ) ;
  tagCodes.put( "GetGroupProps-Response" , new Integer( 0x70C ) ) ;
  tagCodes.put( "GroupChangeNotice" , new Integer( 0x70D ) ) ;
  tagCodes.put( "GroupProperties" , new Integer( 0x70E ) ) ;
  tagCodes.put( "Joined" , new Integer( 0x70F ) ) ;
  tagCodes.put( "JoinedRequest" , new Integer( 0x710 ) ) ;
  tagCodes.put( "JoinGroup-Request" , new Integer( 0x711 ) ) ;
  tagCodes.put( "JoinGroup-Response" , new Integer( 0x712 ) ) ;
  tagCodes.put( "LeaveGroup-Request" , new Integer( 0x713 ) ) ;
  tagCodes.put( "LeaveGroup-Response" , new Integer( 0x714 ) ) ;
  tagCodes.put( "Left" , new Integer( 0x715 ) ) ;
  tagCodes.put( "MemberAccess-Request" , new Integer( 0x716 ) ) ;
  tagCodes.put( "Mod" , new Integer( 0x717 ) ) ;
  tagCodes.put( "OwnProperties" , new Integer( 0x718 ) ) ;
  tagCodes.put( "RejectList-Request" , new Integer( 0x719 ) ) ;
  tagCodes.put( "RejectList-Response" , new Integer( 0x71A ) ) ;
  tagCodes.put( "RemoveGroupMembers-Request" , new Integer( 0x71B ) ) ;
  tagCodes.put( "SetGroupProps-Request" , new Integer( 0x71C ) ) ;
  tagCodes.put( "SubscribeGroupNotice-Request" , new Integer( 0x71D ) ) ;
  tagCodes.put( "SubscribeGroupNotice-Response" , new Integer( 0x71E ) ) ;
  tagCodes.put( "Users" , new Integer( 0x71F ) ) ;
  tagCodes.put( "WelcomeNote" , new Integer( 0x720 ) ) ;
  tagCodes.put( "JoinGroup" , new Integer( 0x721 ) ) ;
  tagCodes.put( "SubscribeNotification" , new Integer( 0x722 ) ) ;
  tagCodes.put( "SubscribeType" , new Integer( 0x723 ) ) ;
  tagCodes.put( "Mapping" , new Integer( 0x728 ) ) ;
  tagCodes.put( "AdminMapping" , new Integer( 0x727 ) ) ;
  tagCodes.put( "ModMapping" , new Integer( 0x729 ) ) ;
  tagCodes.put( "UserMapping" , new Integer( 0x72B ) ) ;
  tagCodes.put( "UserMapList" , new Integer( 0x72A ) ) ;
  tagCodes.put( "AdminMapList" , new Integer( 0x726 ) ) ;
  tagCodes.put( "GetJoinedUsers-Request" , new Integer( 0x724 ) ) ;
  tagCodes.put( "GetJoinedUsers-Response" , new Integer( 0x725 ) ) ;
  tagCodes.put( "MP" , new Integer( 0x805 ) ) ;
  tagCodes.put( "GETAUT" , new Integer( 0x806 ) ) ;
  tagCodes.put( "GETJU" , new Integer( 0x807 ) ) ;
  tagCodes.put( "VRID" , new Integer( 0x808 ) ) ;
  tagCodes.put( "CIR" , new Integer( 0x905 ) ) ;
  tagCodes.put( "Domain" , new Integer( 0x906 ) ) ;
  tagCodes.put( "HistoryPeriod" , new Integer( 0x908 ) ) ;
  tagCodes.put( "IDList" , new Integer( 0x909 ) ) ;
  tagCodes.put( "MaxWatcherList" , new Integer( 0x90A ) ) ;
  tagCodes.put( "ReactiveAuthState" , new Integer( 0x90B ) ) ;
  tagCodes.put( "ReactiveAuthStatus" , new Integer( 0x90C ) ) ;
  tagCodes.put( "ReactiveAuthStatusList" , new Integer( 0x90D ) ) ;
  tagCodes.put( "Watcher" , new Integer( 0x90E ) ) ;
  tagCodes.put( "WatcherStatus" , new Integer( 0x90F ) ) ;
  tagCodes.put( "ExtBlock" , new Integer( 0x907 ) ) ;
  tagCodes.put( "WV-CSP-NSDiscovery-Request" , new Integer( 0xA05 ) ) ;
  tagCodes.put( "WV-CSP-NSDiscovery-Response" , new Integer( 0xA06 ) ) ;
  // Reverse lookup map.
  Enumeration keys = tagCodes.keys() ;
  Enumeration values = tagCodes.elements() ;
  while( keys.hasMoreElements() && values.hasMoreElements() )
    codeTags.put( values.nextElement() , keys.nextElement() ) ;
  // WV value tokens.
  attrCodes.put( "Accesstype" , new Integer( 0x00 ) ) ;
  attrCodes.put( "ActiveUsers" , new Integer( 0x01 ) ) ;
  attrCodes.put( "Admin" , new Integer( 0x02 ) ) ;
  attrCodes.put( "application/" , new Integer( 0x03 ) ) ;
  attrCodes.put( "application/vnd.wap.mms-message" , new Integer( 0x04 ) ) ;
  attrCodes.put( "application/x-sms" , new Integer( 0x05 ) ) ;
  attrCodes.put( "AutoDelete" , new Integer( 0x31 ) ) ;
  attrCodes.put( "AutoJoin" , new Integer( 0x06 ) ) ;
  attrCodes.put( "BASE64" , new Integer( 0x07 ) ) ;
  attrCodes.put( "Closed" , new Integer( 0x08 ) ) ;
  attrCodes.put( "Default" , new Integer( 0x09 ) ) ;
  attrCodes.put( "DENIED" , new Integer( 0x34 ) ) ;
  attrCodes.put( "DisplayName" , new Integer( 0x0A ) ) ;
  attrCodes.put( "F" , new Integer( 0x0B ) ) ;
  attrCodes.put( "G" , new Integer( 0x0C ) ) ;
  attrCodes.put( "GM" , new Integer( 0x32 ) ) ;
  attrCodes.put( "GR" , new Integer( 0x0D ) ) ;
  attrCodes.put( "GRANTED" , new Integer( 0x35 ) ) ;
  attrCodes.put( "http://" , new Integer( 0x0E ) ) ;
  attrCodes.put( "https://" , new Integer( 0x0F ) ) ;
  attrCodes.put( "image/" , new Integer( 0x10 ) ) ;
  attrCodes.put( "Inband" , new Integer( 0x11 ) ) ;
  attrCodes.put( "IM" , imValue ) ;
  attrCodes.put( "MaxActiveUsers" , new Integer( 0x13 ) ) ;
  attrCodes.put( "Mod" , new Integer( 0x14 ) ) ;
  attrCodes.put( "Name" , new Integer( 0x15 ) ) ;
  attrCodes.put( "None" , new Integer( 0x16 ) ) ;
  attrCodes.put( "N" , new Integer( 0x17 ) ) ;
  attrCodes.put( "Open" , new Integer( 0x18 ) ) ;
  attrCodes.put( "Outband" , new Integer( 0x19 ) ) ;
  attrCodes.put( "PENDING" , new Integer( 0x36 ) ) ;
  attrCodes.put( "PR" , new Integer( 0x1A ) ) ;
  attrCodes.put( "Private" , new Integer( 0x1B ) ) ;
  attrCodes.put( "PrivateMessaging" , new Integer( 0x1C ) ) ;
  attrCodes.put( "PrivilegeLevel" , new Integer( 0x1D ) ) ;
  attrCodes.put( "Public" , new Integer( 0x1E ) ) ;
  attrCodes.put( "P" , new Integer( 0x1F ) ) ;
  attrCodes.put( "Request" , new Integer( 0x20 ) ) ;
  attrCodes.put( "Response" , new Integer( 0x21 ) ) ;
  attrCodes.put( "Restricted" , new Integer( 0x22 ) ) ;
  attrCodes.put( "ScreenName" , new Integer( 0x23 ) ) ;
  attrCodes.put( "Searchable" , new Integer( 0x24 ) ) ;
  attrCodes.put( "S" , new Integer( 0x25 ) ) ;
  attrCodes.put( "SC" , new Integer( 0x26 ) ) ;
  attrCodes.put( "ShowID" , new Integer( 0x37 ) ) ;
  attrCodes.put( "text/" , new Integer( 0x27 ) ) ;
  attrCodes.put( "text/plain" , new Integer( 0x28 ) ) ;
  attrCodes.put( "text/x-vCalendar" , new Integer( 0x29 ) ) ;
  attrCodes.put( "text/x-vCard" , new Integer( 0x2A ) ) ;
  attrCodes.put( "Topic" , new Integer( 0x2B ) ) ;
  attrCodes.put( "T" , new Integer( 0x2C ) ) ;
  attrCodes.put( "Type" , new Integer( 0x2D ) ) ;
  attrCodes.put( "U" , new Integer( 0x2E ) ) ;
  attrCodes.put( "US" , new Integer( 0x2F ) ) ;
  attrCodes.put( "Validity" , new Integer( 0x33 ) ) ;
  attrCodes.put( "www.wireless-village.org" , new Integer( 0x30 ) ) ;
  attrCodes.put( "GROUP_ID" , new Integer( 0x3D ) ) ;
  attrCodes.put( "GROUP_NAME" , new Integer( 0x3E ) ) ;
  attrCodes.put( "GROUP_TOPIC" , new Integer( 0x3F ) ) ;
  attrCodes.put( "GROUP_USER_ID_JOINED" , new Integer( 0x40 ) ) ;
  attrCodes.put( "GROUP_USER_ID_AUTOJOIN" , new Integer( 0x50 ) ) ;
  attrCodes.put( "GROUP_USER_ID_OWNER" , new Integer( 0x41 ) ) ;
  attrCodes.put( "HTTP" , new Integer( 0x42 ) ) ;
  attrCodes.put( "SMS" , new Integer( 0x43 ) ) ;
  attrCodes.put( "STCP" , new Integer( 0x44 ) ) ;
  attrCodes.put( "SUDP" , new Integer( 0x45 ) ) ;
  attrCodes.put( "USER_ALIAS" , new Integer( 0x46 ) ) ;
  attrCodes.put( "USER_EMAIL_ADDRESS" , new Integer( 0x47 ) ) ;
  attrCodes.put( "USER_FIRST_NAME" , new Integer( 0x48 ) ) ;
  attrCodes.put( "USER_ID" , new Integer( 0x49 ) ) ;
  attrCodes.put( "USER_LAST_NAME" , new Integer( 0x4A ) ) ;
  attrCodes.put( "USER_MOBILE_NUMBER" , new Integer( 0x4B ) ) ;
  attrCodes.put( "USER_ONLINE_STATUS" , new Integer( 0x4C ) ) ;
  attrCodes.put( "WAPSMS" , new Integer( 0x4D ) ) ;
  attrCodes.put( "WAPUDP" , new Integer( 0x4E ) ) ;
  attrCodes.put( "WSP" , new Integer( 0x4F ) ) ;
  attrCodes.put( "ANGRY" , new Integer( 0x5B ) ) ;
  attrCodes.put( "ANXIOUS" , new Integer( 0x5C ) ) ;
  attrCodes.put( "ASHAMED" , new Integer( 0x5D ) ) ;
  attrCodes.put( "AUDIO_CALL" , new Integer( 0x5E ) ) ;
  attrCodes.put( "AVAILABLE" , new Integer( 0x5F ) ) ;
  attrCodes.put( "BORED" , new Integer( 0x60 ) ) ;
  attrCodes.put( "CALL" , new Integer( 0x61 ) ) ;
  attrCodes.put( "CLI" , new Integer( 0x62 ) ) ;
  attrCodes.put( "COMPUTER" , new Integer( 0x63 ) ) ;
  attrCodes.put( "DISCREET" , new Integer( 0x64 ) ) ;
  attrCodes.put( "EMAIL" , new Integer( 0x65 ) ) ;
  attrCodes.put( "EXCITED" , new Integer( 0x66 ) ) ;
  attrCodes.put( "HAPPY" , new Integer( 0x67 ) ) ;
  attrCodes.put( "IM" , imValue ) ;
  attrCodes.put( "IM_OFFLINE" , new Integer( 0x69 ) ) ;
  attrCodes.put( "IM_ONLINE" , new Integer( 0x6A ) ) ;
  attrCodes.put( "IN_LOVE" , new Integer( 0x6B ) ) ;
  attrCodes.put( "INVINCIBLE" , new Integer( 0x6C ) ) ;
  attrCodes.put( "JEALOUS" , new Integer( 0x6D ) ) ;
  attrCodes.put( "MMS" , new Integer( 0x6E ) ) ;
  attrCodes.put( "MOBILE_PHONE" , new Integer( 0x6F ) ) ;
  attrCodes.put( "NOT_AVAILABLE" , new Integer( 0x70 ) ) ;
  attrCodes.put( "OTHER" , new Integer( 0x71 ) ) ;
  attrCodes.put( "PDA" , new Integer( 0x72 ) ) ;
  attrCodes.put( "SAD" , new Integer( 0x73 ) ) ;
  attrCodes.put( "SLEEPY" , new Integer( 0x74 ) ) ;
  attrCodes.put( "SMS" , new Integer( 0x75 ) ) ;
  attrCodes.put( "VIDEO_CALL" , new Integer( 0x76 ) ) ;
  attrCodes.put( "VIDEO_STREAM" , new Integer( 0x77 ) ) ;
  // Reverse lookup map.
  codeAttrs.put( new Integer( 0x00 ) , "Accesstype" ) ;
  codeAttrs.put( new Integer( 0x01 ) , "ActiveUsers" ) ;
  codeAttrs.put( new Integer( 0x02 ) , "Admin" ) ;
  codeAttrs.put( new Integer( 0x03 ) , "application/" ) ;
  codeAttrs.put( new Integer( 0x04 ) , "application/vnd.wap.mms-message" ) ;
  codeAttrs.put( new Integer( 0x05 ) , "application/x-sms" ) ;
  codeAttrs.put( new Integer( 0x31 ) , "AutoDelete" ) ;
  codeAttrs.put( new Integer( 0x06 ) , "AutoJoin" ) ;
  codeAttrs.put( new Integer( 0x07 ) , "BASE64" ) ;
  codeAttrs.put( new Integer( 0x08 ) , "Closed" ) ;
  codeAttrs.put( new Integer( 0x09 ) , "Default" ) ;
  codeAttrs.put( new Integer( 0x34 ) , "DENIED" ) ;
  codeAttrs.put( new Integer( 0x0A ) , "DisplayName" ) ;
  codeAttrs.put( new Integer( 0x0B ) , "F" ) ;
  codeAttrs.put( new Integer( 0x0C ) , "G" ) ;
  codeAttrs.put( new Integer( 0x32 ) , "GM" ) ;
  codeAttrs.put( new Integer( 0x0D ) , "GR" ) ;
  codeAttrs.put( new Integer( 0x35 ) , "GRANTED" ) ;
  codeAttrs.put( new Integer( 0x0E ) , "http://" ) ;
  codeAttrs.put( new Integer( 0x0F ) , "https://" ) ;
  codeAttrs.put( new Integer( 0x10 ) , "image/" ) ;
  codeAttrs.put( new Integer( 0x11 ) , "Inband" ) ;
  codeAttrs.put( imCode , "IM" ) ;
  codeAttrs.put( new Integer( 0x13 ) , "MaxActiveUsers" ) ;
  codeAttrs.put( new Integer( 0x14 ) , "Mod" ) ;
  codeAttrs.put( new Integer( 0x15 ) , "Name" ) ;
  codeAttrs.put( new Integer( 0x16 ) , "None" ) ;
  codeAttrs.put( new Integer( 0x17 ) , "N" ) ;
  codeAttrs.put( new Integer( 0x18 ) , "Open" ) ;
  codeAttrs.put( new Integer( 0x19 ) , "Outband" ) ;
  codeAttrs.put( new Integer( 0x36 ) , "PENDING" ) ;
  codeAttrs.put( new Integer( 0x1A ) , "PR" ) ;
  codeAttrs.put( new Integer( 0x1B ) , "Private" ) ;
  codeAttrs.put( new Integer( 0x1C ) , "PrivateMessaging" ) ;
  codeAttrs.put( new Integer( 0x1D ) , "PrivilegeLevel" ) ;
  codeAttrs.put( new Integer( 0x1E ) , "Public" ) ;
  codeAttrs.put( new Integer( 0x1F ) , "P" ) ;
  codeAttrs.put( new Integer( 0x20 ) , "Request" ) ;
  codeAttrs.put( new Integer( 0x21 ) , "Response" ) ;
  codeAttrs.put( new Integer( 0x22 ) , "Restricted" ) ;
  codeAttrs.put( new Integer( 0x23 ) , "ScreenName" ) ;
  codeAttrs.put( new Integer( 0x24 ) , "Searchable" ) ;
  codeAttrs.put( new Integer( 0x25 ) , "S" ) ;
  codeAttrs.put( new Integer( 0x26 ) , "SC" ) ;
  codeAttrs.put( new Integer( 0x37 ) , "ShowID" ) ;
  codeAttrs.put( new Integer( 0x27 ) , "text/" ) ;
  codeAttrs.put( new Integer( 0x28 ) , "text/plain" ) ;
  codeAttrs.put( new Integer( 0x29 ) , "text/x-vCalendar" ) ;
  codeAttrs.put( new Integer( 0x2A ) , "text/x-vCard" ) ;
  codeAttrs.put( new Integer( 0x2B ) , "Topic" ) ;
  codeAttrs.put( new Integer( 0x2C ) , "T" ) ;
  codeAttrs.put( new Integer( 0x2D ) , "Type" ) ;
  codeAttrs.put( new Integer( 0x2E ) , "U" ) ;
  codeAttrs.put( new Integer( 0x2F ) , "US" ) ;
  codeAttrs.put( new Integer( 0x33 ) , "Validity" ) ;
  codeAttrs.put( new Integer( 0x30 ) , "www.wireless-village.org" ) ;
  codeAttrs.put( new Integer( 0x3D ) , "GROUP_ID" ) ;
  codeAttrs.put( new Integer( 0x3E ) , "GROUP_NAME" ) ;
  codeAttrs.put( new Integer( 0x3F ) , "GROUP_TOPIC" ) ;
  codeAttrs.put( new Integer( 0x40 ) , "GROUP_USER_ID_JOINED" ) ;
  codeAttrs.put( new Integer( 0x50 ) , "GROUP_USER_ID_AUTOJOIN" ) ;
  codeAttrs.put( new Integer( 0x41 ) , "GROUP_USER_ID_OWNER" ) ;
  codeAttrs.put( new Integer( 0x42 ) , "HTTP" ) ;
  codeAttrs.put( new Integer( 0x43 ) , "SMS" ) ;
  codeAttrs.put( new Integer( 0x44 ) , "STCP" ) ;
  codeAttrs.put( new Integer( 0x45 ) , "SUDP" ) ;
  codeAttrs.put( new Integer( 0x46 ) , "USER_ALIAS" ) ;
  codeAttrs.put( new Integer( 0x47 ) , "USER_EMAIL_ADDRESS" ) ;
  codeAttrs.put( new Integer( 0x48 ) , "USER_FIRST_NAME" ) ;
  codeAttrs.put( new Integer( 0x49 ) , "USER_ID" ) ;
  codeAttrs.put( new Integer( 0x4A ) , "USER_LAST_NAME" ) ;
  codeAttrs.put( new Integer( 0x4B ) , "USER_MOBILE_NUMBER" ) ;
  codeAttrs.put( new Integer( 0x4C ) , "USER_ONLINE_STATUS" ) ;
  codeAttrs.put( new Integer( 0x4D ) , "WAPSMS" ) ;
  codeAttrs.put( new Integer( 0x4E ) , "WAPUDP" ) ;
  codeAttrs.put( new Integer( 0x4F ) , "WSP" ) ;
  codeAttrs.put( new Integer( 0x5B ) , "ANGRY" ) ;
  codeAttrs.put( new Integer( 0x5C ) , "ANXIOUS" ) ;
  codeAttrs.put( new Integer( 0x5D ) , "ASHAMED" ) ;
  codeAttrs.put( new Integer( 0x5E ) , "AUDIO_CALL" ) ;
  codeAttrs.put( new Integer( 0x5F ) , "AVAILABLE" ) ;
  codeAttrs.put( new Integer( 0x60 ) , "BORED" ) ;
  codeAttrs.put( new Integer( 0x61 ) , "CALL" ) ;
  codeAttrs.put( new Integer( 0x62 ) , "CLI" ) ;
  codeAttrs.put( new Integer( 0x63 ) , "COMPUTER" ) ;
  codeAttrs.put( new Integer( 0x64 ) , "DISCREET" ) ;
  codeAttrs.put( new Integer( 0x65 ) , "EMAIL" ) ;
  codeAttrs.put( new Integer( 0x66 ) , "EXCITED" ) ;
  codeAttrs.put( new Integer( 0x67 ) , "HAPPY" ) ;
  codeAttrs.put( imCodeAlt , "IM" ) ;
  codeAttrs.put( new Integer( 0x69 ) , "IM_OFFLINE" ) ;
  codeAttrs.put( new Integer( 0x6A ) , "IM_ONLINE" ) ;
  codeAttrs.put( new Integer( 0x6B ) , "IN_LOVE" ) ;
  codeAttrs.put( new Integer( 0x6C ) , "INVINCIBLE" ) ;
  codeAttrs.put( new Integer( 0x6D ) , "JEALOUS" ) ;
  codeAttrs.put( new Integer( 0x6E ) , "MMS" ) ;
  codeAttrs.put( new Integer( 0x6F ) , "MOBILE_PHONE" ) ;
  codeAttrs.put( new Integer( 0x70 ) , "NOT_AVAILABLE" ) ;
  codeAttrs.put( new Integer( 0x71 ) , "OTHER" ) ;
  codeAttrs.put( new Integer( 0x72 ) , "PDA" ) ;
  codeAttrs.put( new Integer( 0x73 ) , "SAD" ) ;
  codeAttrs.put( new Integer( 0x74 ) , "SLEEPY" ) ;
  codeAttrs.put( new Integer( 0x75 ) , "SMS" ) ;
  codeAttrs.put( new Integer( 0x76 ) , "VIDEO_CALL" ) ;
  codeAttrs.put( new Integer( 0x77 ) , "VIDEO_STREAM" ) ;
  // Value types by upper-case element name.
  for( int i = 0 ; i < booleanNames.length ; i++ )
    attrTypes.put( booleanNames[ i ].toUpperCase() , "B" ) ;
  for( int i = 0 ; i < integerNames.length ; i++ )
    attrTypes.put( integerNames[ i ].toUpperCase() , "I" ) ;
  for( int i = 0 ; i < dateNames.length ; i++ )
    attrTypes.put( dateNames[ i ].toUpperCase() , "D" ) ;
  for( int i = 0 ; i < stringNames.length ; i++ )
    attrTypes.put( stringNames[ i ].toUpperCase() , "S" ) ;
}


// Convert a byte to an unsigned byte value.
private static int unsignedByte ( final byte b ) { return 0x0FF & ( ( int ) b
 ) ; }


// Convert some value to be escaped according to XML character quantifcation
// rules.  Accepts only String characters.
public static final String escapeXml ( final String s )
{
  final StringBuffer sb = new StringBuffer() ;
  final int len = s.length() ;
  char c ;
  for( int i = 0 ; i < len ; i++ ) {
    switch( ( c = s.charAt( i ) ) ) {
    case '"'  : sb.append( "&quot;" ) ; break ;
    case '&'  : sb.append( "&amp;" ) ; break ;
    case '\'' : sb.append( "&apos;" ) ; break ;
    case '<'  : sb.append( "&lt;" ) ; break ;
    case '>'  : sb.append( "&gt;" ) ; break ;
    default : sb.append( c ) ; break ; } ;
  } return sb.toString() ;
}


// Convert some value to be unescaped according to XML character quantifcation
// rules.  Accepts only String characters.
public static final String unescapeXml ( String s, int index )
{
  final String [][] replacements = {
    { "&lt;" , "<" } , { "&gt;" , ">" } , { "&amp;" , "&" } , { "&quot;" , "\""
   } , { "&apos;" , "'" } } ;
  final int beginIndex; // This means we have a "&".
  if( ( beginIndex = s.indexOf( "&" , index ) ) > -1 ) {
    final int endIndex = s.indexOf( ";" , beginIndex ) ;
    index = beginIndex + 1 ;
    if( endIndex > beginIndex ) {
      // This means we have a "&...;".
      final String frag = s.substring( beginIndex , endIndex + 1 ) ;
      int i = 0 ; // Look for match in the dispatch map.
      for( ; i < replacements.length && ( replacements[ i ][ 0 ].equals( frag ) ==
       false ) ; i++ ) {}
      if( i < replacements.length ) {
        // This means we have a "&lt;", "&gt;", "&amp;", "&quot;",
        // or "&apos;".  Assume that we can again replace and restart.
        s = s.substring( 0 , beginIndex ) + replacements[ i ][ 1 ] + s.substring(
         endIndex + 1 ) ;
        return unescapeXml( s , index ) ;
      }
    }
  } return s ;
}


}
