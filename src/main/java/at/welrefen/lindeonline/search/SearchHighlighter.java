package at.welrefen.lindeonline.search;

import android.text.TextUtils;

import at.welrefen.lindeonline.AppConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Copies an XHTML document and wraps matches of the query's patterns in highlight markup inside
 * the body.
 */
public final class SearchHighlighter
{
	private static final String TAG = SearchHighlighter.class.getSimpleName();
	private XmlPullParserFactory parserFactory = null;
	private Set<Pattern> patterns = null;
	String query;
	private String searchType;
	private boolean inBody;

	/**
	 * If the factory cannot be created, parserFactory and patterns stay null and setQuery throws
	 * NullPointerException.
	 */
	public SearchHighlighter()
	{
		try
		{
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware( true );
			patterns = new HashSet<>();
			inBody = false;
		}
		catch( XmlPullParserException e )
		{
		}
	}

	/**
	 * Returns text outside the body unchanged. Inside a link only a span is added, avoiding nested
	 * anchors. "$1" is the whole match of the query's patterns.
	 */
	private String applyHighlights( String text, boolean isLink, List<Matcher> matchers )
	{
		if( !TextUtils.isEmpty( text ) && inBody )
		{
			final String replacement =
					isLink ?
					  "<span class=\"dtXaverPlayer4iPhoneSearchHit\">$1</span>" :
					  "<a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">$1</span></a>";
			// The query's patterns are joined into one, so no pattern sees markup inserted for
			// another.
			for( final Matcher matcher : matchers )
			{
				text = matcher.reset( text ).replaceAll( replacement );
				matcher.reset( "" );
			}
		}
		return text;
	}

	public final String highlight( String content, AppConfig.SearchRequest request,
	                               AppConfig.SearchSource source )
			throws IOException, XmlPullParserException
	{
		// Without a query and type from setQuery, or when the builder yields no patterns, the
		// content is returned unchanged.
		if( searchType != null && query != null )
		{
			List<String> tokens;
			// Only "term" searches are split into tokens; any other type keeps the whole query as
			// one token.
			if( searchType.equals( "term" ) )
			{
				tokens = new DelimitedTokenizer( source, DelimitedTokenizer
						.defaultDelimiters ).tokenize( query );
			}
			else
			{
				tokens = Arrays.asList( new String[]{ query } );
			}

			patterns = request.patternBuilder.build( tokens, searchType );

			final XmlPullParser parser = parserFactory.newPullParser();

			final List<Matcher> matchers = new ArrayList<>();
			boolean inLink = false;

			final StringBuilder textBuf = new StringBuilder();

			if( !patterns.isEmpty() )
			{
				// One pattern of all alternatives, its group 1 the whole match. The builder's patterns
				// match only their group 1 and share their flags.
				final StringBuilder alternatives = new StringBuilder();
				int flags = 0;
				for( final Pattern pattern : patterns )
				{
					alternatives.append( alternatives.length() == 0 ? "(" : "|" )
							.append( "(?:" ).append( pattern.pattern() ).append( ")" );
					flags = pattern.flags();
				}
				matchers.add( Pattern.compile( alternatives.append( ")" ).toString(), flags )
						.matcher( "" ) );

				try
				{
					inBody = false;
					final StringBuilder newContent =
							new StringBuilder( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
					parser.setInput( new StringReader( content ) );
					int eventType;
					eventType = parser.getEventType();
					String localName = "";
					while( eventType != XmlPullParser.END_DOCUMENT )
					{
						if( eventType == XmlPullParser.START_TAG )
						{
							//handle stuff in body
							if( localName.equals( "body" ) )
							{
								// localName still holds the previous tag here, so this fires at
								// the first start tag after <body>. It stays set to the document's end.
								inBody = true;
							}
							//Text davor mit Hervorhebungen kopieren
							newContent
									.append( applyHighlights( textBuf.toString(), inLink,
									                          matchers ) );
							textBuf.setLength( 0 );
							// Namespace-aware getName drops the prefix. Lowercasing lets the
							// checks below match any case.
							localName = parser.getName().toLowerCase();
							newContent.append( "<" );
							newContent.append( localName );

							if( localName.equals( "a" ) )
							{
								inLink = true;
							}
							for( int i = 0; i != parser.getAttributeCount(); i++ )
							{
								newContent.append(
										String.format( " %s=\"%s\"", parser.getAttributeName( i ),
										               TextUtils.htmlEncode(
												               parser.getAttributeValue( i ) ) ) );
							}
							// Namespace-aware parsing reports xmlns as namespaces, not attributes,
							// so the loop above drops it.
							if( localName.equals( "html" ) )
							{
								//<html> muss xmlns angegeben haben
								newContent.append( " xmlns=\"http://www.w3.org/1999/xhtml\"" );
							}
							newContent.append( ">" );
						}
						else if( eventType == XmlPullParser.END_TAG )
						{
							//Text davor mit Hervorhebungen kopieren

							newContent
									.append( applyHighlights( textBuf.toString(), inLink,
									                          matchers ) );
							textBuf.setLength( 0 );
							localName = parser.getName().toLowerCase();

							if( localName.equals( "a" ) )
							{
								inLink = false;
							}

							// Empty elements are written as a start and end tag, e.g. <br/>
							// becomes <br></br>.
							newContent.append( "</" ).append( localName ).append( ">" );
						}
						else if( eventType == XmlPullParser.TEXT )
						{
							// Text is escaped before matching, so patterns see entities, e.g. "&"
							// as "&amp;".
							textBuf.append( TextUtils.htmlEncode( parser.getText() ) );
						}
						else if( eventType == XmlPullParser.END_DOCUMENT )
						{
							break;
						}

						// next() skips comments, processing instructions and the doctype, so they
						// are not copied.
						eventType = parser.next();
					}

					content = newContent.toString();
					newContent.setLength( 0 );
				}
				catch( XmlPullParserException e )
				{
					throw new IOException( e.getLocalizedMessage() );
				}
			}
		}
		return content;
	}

	/**
	 * Call before highlight for each new query; this clears old patterns and resets the body flag.
	 */
	public final void setQuery( final String query, String type )
	{
		patterns.clear();

		inBody = false;
		this.query = query;
		searchType = type;
	}
}
