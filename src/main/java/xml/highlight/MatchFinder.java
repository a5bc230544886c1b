/*
 * Collects the strings produced by successive regex matches over a document, stopping early if the
 * CPU budget's cancellation token aborts matching. findAllMatches builds one cancellable matcher
 * and calls nextMatch repeatedly, so each call resumes where the previous find stopped. nextMatch
 * picks group 1 when the pattern has groups, optionally skips matches that sit inside a tag, and,
 * when a capture format is given, expands that template for the single match. It does this by
 * resetting Matcher's private lastAppendPosition through a reflected field that is resolved once
 * at class load. Blank results are skipped, and a search with no usable match returns null rather
 * than an empty list.
 */
package xml.highlight;

import budget.CpuBudget;

import regex.CancellationToken;
import regex.CancellationToken.AbortablePattern;

import regex.RegexEscaper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchFinder
  {
    private static final Logger log = LoggerFactory.getLogger ( MatchFinder.class );
    
    /**
     * nextMatch drops any candidate this pattern matches; the class adds U+00A0 (no-break space),
     * which \s alone does not cover in Java.
     */
    private static final RegexEscaper whitespacePattern = new RegexEscaper ( "[\\s\u00A0]+" );
    
    /**
     * Resolved once in the static initializer; if the lookup throws, MatchFinder fails to
     * initialize.
     */
    private static final Field lastAppendPositionField = MatchFinder.lookupLastAppendPosition ();
    
    public static List<String> findAllMatches ( String document, AbortablePattern pattern,
                                                String captureFormat, CpuBudget actualCpuLimit,
                                                boolean trustTagMatcher )
      {
        log.info ( "Looking for matches, limit " + actualCpuLimit );
        
        // Create a timeout matcher
        Matcher timeoutMatcher = pattern.matcher ( document, CancellationToken.fromBudget ( actualCpuLimit ) );
 
        // The first match is fetched separately so that a document with no usable match yields
        // null instead of an empty list.
        String possibleResult = MatchFinder.nextMatch ( document, timeoutMatcher, captureFormat, trustTagMatcher );
        if ( possibleResult == null ) return null;
        
        // Create a list of matches and add the first found match
        List<String> allMatches = new ArrayList<String> ();
        allMatches.add ( possibleResult );
        
        // The same matcher is reused, so each nextMatch call continues from the end of the
        // previous find.
        while ( ( possibleResult = MatchFinder.nextMatch ( document, timeoutMatcher, captureFormat, trustTagMatcher ) ) != null )
          allMatches.add ( possibleResult ); // Add all matches to the list
        
        log.info ( "Returning " + allMatches );
        
        return allMatches;
      }

    
    private static String nextMatch ( String document, Matcher matcher, String captureFormat, boolean trustTagMatcher )
      {
        while ( matcher.find () )
          {
            // For a pattern such as "(a)b", this takes group 1 ("a"); a pattern with no groups
            // uses the whole match (group 0).
            int captureGroup = matcher.groupCount () == 0 ? 0 : 1;
             
            if ( trustTagMatcher )
              {
                // Skip matches that lie inside a tag
                int mstart = matcher.start ( captureGroup );
                // For "<b class='x'>" with the match inside the tag, the next '>' comes before the
                // next '<', so the match is skipped.
                int closeIndex = document.indexOf ( '>', mstart );
                int openIndex = document.indexOf ( '<', mstart );
                boolean openTagFirst = closeIndex < openIndex || ( closeIndex >= 0 && openIndex < 0 );
                if ( openTagFirst ) continue;
              }
            
            String candidate = null;
            try
              {
                // Without a format, the raw group text is the candidate; otherwise the format may
                // reference groups, for example "$1".
                if ( captureFormat == null )
                  candidate = matcher.group ( captureGroup );
                else
                  {
                    // Make appendReplacement emit only the replacement for this match
                    MatchFinder.lastAppendPositionField.set ( matcher, matcher.start () );
                    StringBuffer sb = new StringBuffer ();
                    // appendReplacement copies text from lastAppendPosition up to the match start
                    // and then the expanded template; because that position was just set to the
                    // match start, sb holds only the expansion.
                    matcher.appendReplacement ( sb, captureFormat );
                    candidate = sb.toString ();
                  }
              }
            catch ( Exception e )
              {
                // A bad group reference in the format, or a failed reflective write, leaves
                // candidate null, so the loop moves on to the next match.
                log.debug ( "Could not get " + captureFormat + " ", e );
              }
            if ( candidate != null && !candidate.isEmpty () && !MatchFinder.whitespacePattern.matches ( candidate ) )
              return candidate;
          }
        
        return null;
      }
    
    
    @SneakyThrows
    private static Field lookupLastAppendPosition ()
      {
        // Field of java.util.regex.Matcher; on runtimes with strong module encapsulation,
        // setAccessible succeeds only if java.util.regex is opened to this code.
        Field lastAppendPositionField = Matcher.class.getDeclaredField ( "lastAppendPosition" );
        lastAppendPositionField.setAccessible ( true );
        return lastAppendPositionField;
      }
  }
