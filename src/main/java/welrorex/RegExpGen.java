package welrorex;

import regex.RegexEscaper;

import graphs.SetMultimap;

import regex.CancellationToken;
import regex.CancellationToken.AbortablePattern;
import regex.RegexException;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegExpGen {
	private static final Joiner alternationJoiner = Joiner.on("|");
	private static final List<String> emptyList = Collections.emptyList();
	
	static final Logger logger = LoggerFactory.getLogger(RegExpGen.class);

	/** The maximum allowed in the expression construction */
	private int maxDepth = 10;
	/** The maximum number of tokens to consider at a time */
	private int maxTokens = 10;
	/** The minimum number of tokens to consider at a time */
	private int minTokens = 0;
	/** The minimum number of matches required */
	public int minSupport = 1;
	/** The examples to learn from */
	private Collection<Example> examples;
	/** The tokenizer to use */
	private TokenStrategy tokenizer = null;
	// Internal representation
	/** The example list */
	private Collection<InternalExample> internalExamples;
	private Boolean startAnchored = null, startOptional = false;
	private Boolean endAnchored = null, endOptional = false;
	/** The list of known targets */
	private Set<String> targets = new HashSet<String>();
	/** The examples grouped by their container */
	private Map<String, List<InternalExample>> groups = Maps.newHashMap();
	private List<List<String>> prefixTokens = new ArrayList<List<String>>();
	private List<List<String>> suffixTokens = new ArrayList<List<String>>();
	/** Last processing state */
	private SetMultimap<String, String> lastState;
	/**
	 * When generated, the regular expressions
	 * that are feasible.
	 * The first ones are most important.
	 */
	private List<String> regexes;
	/** Whether lenient matching is okay */
	public boolean lenient = false;
	/** If all is selected, simply use whole text selection */
	public boolean wholeText = false;
	/** If prefixes and suffixes are shared */
	private boolean prefixShared = false, suffixShared = false;
	/** If the regex should be a lookbehind expression */
	public boolean lookbehind = false;
	/** If strict match behavior is required */
	public boolean strictMode = false;
	/** If this regex was fixed by user, represents it */
	public String fixedRegex;
	/** The limit for match operations */
	long matchLimit;

	/**
	 * Represents a single example and the selection to make.
	 *
	 */
	@EqualsAndHashCode
	@ToString
	public static final class Example {
		/** Creates an empty example */
		public Example() {
			
		}
		/** Creates an initialized example */
		public Example(String before, String after, String selected) {
			super();
			this.after = after;
			this.before = before;
			this.selected = selected;
		}
		public String before, after, selected;
	}

	/**
	 * Represents the internal concept of an example with
	 * tokenized meaning.
	 */
	@EqualsAndHashCode
	@ToString
	static final class InternalExample {
		/** The before tokenized */
		List<String> beforeTokens;
		/** The after tokenized */
		List<String> afterTokens;
		/** The original before */
		String before;
		/** The original container */
		String container;
		/** The original target */
		String target;
		/** Common regexes */
		List<String> regExps;
		/** The original example */
		Example example;
	}
	
	final class TokenList {
		int num = 1;
		List<String> tokens;
		private TokenList() {
		}
		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "RegExpGen.TokenList(num=" + num + ", tokens=" + tokens + ")";
		}
	}
	
	public RegExpGen(TokenStrategy tokenizer, Collection<Example> examples) {
		this.tokenizer = tokenizer;
		this.examples = examples;
		
	}
	/**
	 * The actual algorithmic part. Looks for a regular expression that
	 * separates the ranges.
	 * @return the regular expression or null if not possible
	 */
	public final String generate() {
		// if not whole text and everything is empty, return null
		if (!force && !wholeText && allBlank(examples)) {
			return null;
		}
		
		// tokenize examples
		List<InternalExample> iexamples = new ArrayList<RegExpGen.InternalExample>(examples.size());
		boolean sp = true;
		boolean ss = true;
		
		int w = 1;
		
		for (Example e : examples) {
			if (e != null) {
				final String sel = e.selected;
				if (sel != null) {
					final String after = e.after != null ? e.after : "";
					final String before = e.before != null ? e.before : "";
					
					InternalExample iex = new InternalExample();
					
					iex.before = tokenizer.normalize(before);
					iex.container = tokenizer.normalize(before + sel + after);
					iex.target = tokenizer.normalize(sel);
					
					// A blank target drops the token floor to one, so context refining may go down
					// to single tokens.
					if (iex.target.trim().isEmpty()) {
						minTokens = w;
					}
					
					iex.afterTokens = after.length() == 0 
							? emptyList
									: tokenize(tokenizer, after, false, maxTokens);
					
					// A side counts as shared only when every example's context on it is shorter
					// than maxTokens, i.e. was not cut off.
					ss = ss && iex.afterTokens.size() < maxTokens; // whether every suffix fits the token limit
							
					iex.beforeTokens = before.length() == 0
							? emptyList
									: tokenize(tokenizer, before, true, maxTokens);
					sp = sp && iex.beforeTokens.size() < maxTokens;
					
					// get the regexes this can be associated with					
					iex.regExps = tokenizer.regexesFor(iex.target, 
							iex.beforeTokens, iex.afterTokens, examples.size());
					iex.example = e;				
					iexamples.add(iex);
				}
			}
		}
		
		prefixShared = sp;
		suffixShared = ss;
		
		internalExamples = iexamples;
		// prepare internal objects
		groupExamples();
		
		if (targets.size() == 0) {
			return null; // i.e., the match can be anything
		}
		// Outside strict and whole-text modes, examples with no context on either side give
		// nothing to anchor a pattern, so null is returned.
		if (!force && !strictMode && !wholeText && isNullOrEmpty(prefixTokens) && isNullOrEmpty(suffixTokens)) {
			return null; // there is no context to work from
		}
		
		try {
			for (int depth = 0; depth <= maxDepth; depth++) {
				applyDepth(depth);
			}
		} catch (MatchException ex) {
			// The search stops at the first depth whose scan throws a winning pattern.
			return ex.re;
		}
		return null;
	}
	/**
	 * Group the examples by their container
	 */
	private void groupExamples() {
		if (strictMode) {
			startAnchored = false;
			endAnchored = false;
			endOptional = false;
			startOptional = false;
			
			prefixShared = false;
			suffixShared = false;
		}
		for (InternalExample iex : internalExamples) {
			if (!strictMode) {
				if (isNullOrEmpty(iex.beforeTokens)) {
					// The anchor flags start as null so the first example sets them; a later
					// example that disagrees marks that side optional.
					if (Boolean.FALSE.equals(startAnchored)) {
						startOptional = true;
					}
					startAnchored = true;
				} else {
					if (Boolean.TRUE.equals(startAnchored)) {
						startOptional = true;
					}
					startAnchored = false;
					prefixTokens.add(iex.beforeTokens);
				}
				if (isNullOrEmpty(iex.afterTokens)) {
					if (Boolean.FALSE.equals(endAnchored)) {
						endOptional = true;
					}
					endAnchored = true;
				} else {
					if (Boolean.TRUE.equals(endAnchored)) {
						endOptional = true;
					}
					endAnchored = false;
					suffixTokens.add(iex.afterTokens);
				}
			}
			
			targets.add(iex.target);
			
			List<InternalExample> list = groups.get(iex.container);
			if (list == null) {
				list = Lists.newArrayList();
				groups.put(iex.container, list);
			}
			list.add(iex);
			// Each group stays ordered by prefix length, shortest first.
			Collections.sort(list, 
					new Comparator<InternalExample>() {
						/** {@inheritDoc} */
						@Override
						public int compare(InternalExample o1,
								InternalExample o2) {
							return Ints.compare(o1.beforeTokens.size(), o2.beforeTokens.size());
						}
						
					}
					);
		}
	}
	/**
	 * Check if everything in the collection is blank 
	 * @param e
	 * @return true if all is blank
	 */
	private boolean allBlank(Collection<Example> e) {
		if (e != null) {
			for (Example x : e) {
				if (x == null) {
					continue;
				}
				if (!isBlank(x.before)) {
					return false;
				}
				if (!isBlank(x.after)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	/**
	 * @param s the test string
	 * @return is the string null or only whitespace?
	 */
	private static boolean isBlank(String s) {
		if (s != null) {
			return s.trim().length() == 0;
		}
		return true;
	}
	/**
	 * Check for a regex where the depth level matters. 
	 * @param depth the depth
	 */
	private void applyDepth(int depth) throws MatchException {
		boolean depthLimit = depth == maxDepth;
		
		if (wholeText) {
			Set<String> pat2 = Sets.newHashSet();
			// apply alternation between all targets, 
			// from largest to smallest
			for (String trg : targets) {
				pat2.add(RegexEscaper.escape(trg));
			}
			List<String> pats = new ArrayList<String>(pat2);
			Collections.sort(pats, 
					new Comparator<String>() {
						/** {@inheritDoc} */
						@Override
						public int compare(String o1, String o2) {
							// Longer literals come first so the alternation does not stop at a
							// shorter target that is a prefix of a longer one.
							return o2.length() - o1.length();
						}
					});
			regexes = Arrays.asList("(?:" + alternationJoiner.join(pats) + ")");
		} else
		if (fixedRegex == null) {
		
			final SetMultimap<String, String> graph = new SetMultimap<String, String>(
					new HashMap<String, Set<String>>());
			
			// ******************************************
			// information gathering using only-depth 
			// candidate regexes
			
			for (InternalExample iex : internalExamples) {
				if (iex.regExps.size() > 0) {
					String targetRegex;
					// Deeper cycles use later, broader regexes from each example's list; past its
					// end the last one is reused.
					if (depth < iex.regExps.size()) {
						targetRegex = iex.regExps.get(depth);
					} else {
						targetRegex = iex.regExps.get(iex.regExps.size() - 1);
					}
					graph.put(targetRegex, iex.target);
				}
			}
	
			reduceGraph(graph);
			
			// an unchanged graph makes this the last cycle
			if (graph.equals(lastState)) {
				depthLimit = true;
			}
			
			lastState = graph;
			
			String pt = selectPattern();
			
			regexes = candidatesFor(pt, depthLimit);
		} else {
			regexes = Arrays.asList(fixedRegex);
		}
		
		if (regexes.size() == 0) {
			return;
		}
		
		scanPatterns(depthLimit);
	}
	/**
	 * Return the candidate regexes for the given graph.
	 * @param disj the disjunction
	 * @param last is this the last candidate generation cycle?
	 * @return the list of candidates
	 */
	private List<String> candidatesFor(String disj, boolean last) {
		List<String> result = new ArrayList<String>();
		if ((last || lenient) && !allBlank(examples)) {
			result.add(".*?");
		}
		if (disj != null && !result.contains(disj)) {
			result.add(disj);
		}
		for (String pty : tokenizer.patterns()) {
			if (!result.contains(pty)) {
				if (matchesEvery(pty, targets)) {
					result.add(pty);
				}
			}
		}
		if (targets.size() == 1 && last) {
			result.add(RegexEscaper.escape(targets.iterator().next()));
		}
		return result;
	}
	/**
	 * Check if the pattern matches every string in the list in a full match fashion.
	 * @param pattern the pattern
	 * @param strings the strings
	 * @return if the pattern matches every string
	 */
	private boolean matchesEvery(String pattern, Set<String> strings) {
		AbortablePattern p2 = compileSafe(pattern);
		
		for (String s : strings) {
			try {
				Matcher m2 = p2.matcher(s.trim(), CancellationToken.none());
				if (!m2.matches()) {
					return false;
				}
			} catch (RegexException ex) {
				return false;
			}
		}
		
		
		return true;
	}
	
	/**
	 * Class to transfer information to the processing flow if disjunct
	 * wins.
	 */
	@RequiredArgsConstructor
	final class MatchException extends Exception {
		/** The regex causing this result */
		final String re;
		/** The necessary operations */
		final long ops;
		/** Was the match exact? */
		final boolean exact;
		/** The number of matches */
		final int matches;
		/** The total token length of containers and targets */
		final int surroundingLength;
	}
	/**
	 * Try to scan through the pattern array and find one
	 * that can match anything. Otherwise, test all the patterns
	 * in turn. The pattern stops at the first wholly matching pattern.
	 * @param last is this the last cycle? IOW, if
	 * true and still no matches then throw the first possible 
	 */
	private void scanPatterns(boolean last) throws MatchException {
		final List<MatchException> valids = new ArrayList<MatchException>();
		final List<MatchException> invalids = new ArrayList<MatchException>();
		MatchException bestExact = null;
		MatchException bestExpression = null;
		// try running each, if they match, throw an exception, which will return the current expression and break out.
		// FIXME perhaps select the one which matches all cases and has the least total chars
		
		for (String pattern : regexes) {
			try {
				// FIXME if the pattern ends in an expression like .*? 
				// then probably there will be a lot of matches attempted
				
				refineWith(pattern, last ? false : lenient);
				// The wildcard still passes through refineWith so its context can win, but is
				// never tried bare because it would match everywhere.
				if (pattern.equals(".*?")) {
					continue; // skip this expression if a wildcard.
				}
				evaluateMatch(compileSafe(tokenizer.prepare(pattern)), 10000000, last ? false : lenient, 0);
			} catch (MatchException mex) {
				// Strict mode keeps the candidate with the fewest matches, and on ties or more
				// matches falls back to the smaller op count.
				if (!lenient) {
					if (bestExpression == null) {
						bestExpression = mex;
					} else
					if (bestExpression.matches > mex.matches) {
						bestExpression = mex;
					} else {
						if (bestExpression.ops > mex.ops) {
							bestExpression  = mex;
						}
					}
					
					invalids.add(mex);
				} else {
					if (mex.exact) {
						valids.add(mex);
						
						// Lenient mode keeps only exact hits and prefers shorter context, but only
						// if the op count stays within five times the current best.
						if (bestExact == null) {
							bestExact = mex;
						} else
						if (mex.surroundingLength < bestExact.surroundingLength
							&& bestExact.ops > 0.2 * mex.ops) {
							bestExact = mex;
						} else
						if (mex.surroundingLength == bestExact.surroundingLength
								&& bestExact.ops > mex.ops
								) {
							bestExact = mex;
						}
					}
				}
			}
		}
		// Throwing ends the whole depth loop in generate; returning normally lets the next depth
		// try wider candidates.
		if (bestExact != null) {
			throw bestExact;
		}
		// In lenient mode an inexact best is accepted only on the last cycle.
		if (!lenient || last) {
			if (bestExpression != null) {
				throw bestExpression;
			}
		}
	}
	
	/**
	 * Try to find out various expressions around the given core of pattern.
	 * Throws a matchexception if found
	 * @param targetPattern the core pattern
	 */
	private void refineWith(String targetPattern, boolean lenient) throws MatchException {
		targetPattern = tokenizer.prepare(targetPattern);
		List<List<String>> pts = copyTokens(prefixTokens);
		List<List<String>> psf = copyTokens(suffixTokens);
		
		if (!(isNullOrEmpty(pts) && isNullOrEmpty(psf))) {
			// The token limit starts at maxTokens and drops only when a pass changes neither side,
			// so the loop ends once the limit falls below minTokens.
			int count = maxTokens;
			// the token limit only shrinks once neither side changes any more
			while (count >= minTokens) {
				String testPrefix = buildLookbehind(pts, false);
				String testSuffix = lookaheadFor(psf, false);
				
				// The prefix is collapsed against the current suffix lookahead, then the suffix
				// against the new prefix, so each side is tested with the other's latest form.
				pts = collapseTokens(pts, targetPattern, true, count, testSuffix, lenient);
				
				String newPrefix = buildLookbehind(pts, false);
				psf = collapseTokens(psf, targetPattern, false, count, newPrefix, lenient);
				
				String newSuffix = lookaheadFor(psf, false);
				
				if (testPrefix.equals(newPrefix) 
						&& testSuffix.equals(newSuffix)) {
					count--;
				}
			}
		}
		
		// Shared-context variants anchor the alternation to the start or end of the container and
		// are tried before the plain form; the first match thrown wins.
		if (prefixShared && !startAnchored) {
			if (suffixShared && !endAnchored) {
				tryPattern(targetPattern, pts, psf, true, true, true);
			}
			tryPattern(targetPattern, pts, psf, true, false, false);
		}
		
		if (suffixShared && !endAnchored) {
			tryPattern(targetPattern, pts, psf, false, true, true);
		}
		// The plain unanchored form is always tried last.
		tryPattern(targetPattern, pts, psf, false, false, false);
	}
	/**
	 * Try the given pattern.
	 * @param targetPattern the target pattern
	 * @param prefixT the prefix tokens
	 * @param suffixT the suffix tokens
	 * @param useShP use topmost prefix
	 * @param useShS use topmost suffix
	 * @param noWildCard don't allow wildcard.
	 */
	private void tryPattern(String targetPattern, 
			List<List<String>> prefixT,
			List<List<String>> suffixT,
			boolean useShP,
			boolean useShS,
			boolean noWildCard) throws MatchException {
		try {
		String tpl = buildLookbehind(prefixT, useShP);
		String tps = lookaheadFor(suffixT, useShS);
		String pattern = tpl + targetPattern + tps;
		
		AbortablePattern compiled = compileSafe(pattern);
		
		// Runtime errors while building or matching are swallowed; only a MatchException leaves
		// this method.
		evaluateMatch(compiled, 10000000, noWildCard, totalSize(prefixT) + totalSize(suffixT));
		} catch (RuntimeException ex) {
			// ignore 
		}
	}
	/**
	 * Returns the total number of symbols in the multi-list.
	 * @param list the multi-list
	 * @return the total number
	 */
	private static int totalSize(List<List<String>> list) {
		int sum = 0;
		for (List<String> l : list) {
			sum += l.size();
		}
		return sum;
	}
	/**
	 * Return a compiled pattern, even with invalid patterns.
	 * @param pattern the input pattern
	 * @return the pattern
	 */
	private static AbortablePattern compileSafe(String pattern) {
		try {
			return CancellationToken.compile(pattern);
		} catch (PatternSyntaxException ex) {
			logger.warn("Couldn't form pattern", ex);
			return CancellationToken.compile("___ DO NOT MATCH ANYTHING PLEASE ___"); 
		}
	}
	/**
	 * Copy the multi-token list.
	 * @param list the multi-token list
	 * @return the copy
	 */
	private static List<List<String>> copyTokens(List<List<String>> list) {
		List<List<String>> result = new ArrayList<List<String>>(list.size());
		for (List<String> l : list) {
			result.add(new ArrayList<String>(l));
		}
		return result;
	}
	/**
	 * Tokenize the string, optionally reversing the token order
	 * @param tokenizer the tokenizer
	 * @param pattern the pattern to split up
	 * @param reversed reverse the order of tokens?
	 * @param maxNum the maximum number of tokens
	 * @return the tokenized pattern
	 */
	private List<String> tokenize(TokenStrategy tokenizer, String pattern, boolean reversed, int maxNum) {
		List<String> tokens;
		
		tokens = tokenizer.split(pattern);
		if (tokens.isEmpty()) {
			return tokens;
		}
		
		// A leading empty token from the split is dropped so it does not count toward the limit.
		if (tokens.get(0).length() == 0) {
			tokens = tokens.subList(1, tokens.size());
		}
		if (reversed) {
			// Prefix tokens are reversed so the ones nearest the selection come first and survive
			// the cut to maxNum.
			tokens = reverse(tokens);
		}
		if (tokens.size() > maxNum) {
			tokens = tokens.subList(0, maxNum);
		}
		return tokens;
	}
	/**
	 * Builds the lookahead for the given suffix
	 * @param suffixT the suffix tokens
	 * @param isTopmosted true if the group's should be 
	 * considered individually
	 * @return the pattern
	 */
	private String lookaheadFor(List<List<String>> suffixT, boolean isTopmosted) {
		String result = "";
		if (Boolean.TRUE.equals(endOptional)) {
			// When some examples end the container, the lookahead accepts either a listed suffix
			// or the end of text.
			result += "(?:" + buildAlternation(tokenizer, suffixT) + ")|$";
		} else
		if (Boolean.TRUE.equals(endAnchored)) {
			result += "$";
		} else
		if (isTopmosted) {
			result += "(?:" + buildAlternation(tokenizer, suffixT) + ")$";
		} else {
			result += buildAlternation(tokenizer, suffixT);
		}
		// An empty result stays empty, so no empty lookahead group is added.
		if (result.length() > 0) {

			result = "(?=" + result + ")";
		}
		return result;
	}
	/**
	 * Reverse the a token list.
	 * @param t the token list
	 * @return the reverse
	 */
	private static List<String> reverse(List<String> t) {
		List<String> r = new ArrayList<String>(t.size());
		for (int i = t.size() - 1; i >= 0; i--) {
			r.add(t.get(i));
		}
		return r;
	}
	/**
	 * Reverse all token lists within the list in place
	 * @param t the list of token lists
	 */
	private void reverseAll(List<List<String>> t) {
		for (int i = t.size() - 1; i >= 0; i--) {
			t.set(i, reverse(t.get(i)));
		}
	}
	/**
	 * Builds the lookbehind for the given prefix
	 * @param prefixT the prefix tokens, in reverse
	 * @param isTopmosted true if the group's should be 
	 * considered individually
	 * @return the pattern in non-reverse
	 */
	private String buildLookbehind(List<List<String>> prefixT, boolean isTopmosted) {
		// Prefix tokens are stored nearest-first, so they are flipped to text order for the
		// pattern and flipped back before returning, leaving the caller's lists as they were.
		reverseAll(prefixT);
		
		String result = "";
		if (Boolean.TRUE.equals(startOptional)) {
			// When some examples have no prefix, either the alternation or the start of text is
			// accepted; without lookbehind a lazy wildcard lets the prefix sit anywhere after the
			// start.
			result += (lookbehind ? "" : ".*?") + "(?:" + buildAlternation(tokenizer, prefixT) + ")|^";
		} else
		if (Boolean.TRUE.equals(startAnchored)) {
			result += "^";
		} else
		if (isTopmosted) {
			result += "^(?:" + buildAlternation(tokenizer, prefixT) + ")";
		} else {
			result += buildAlternation(tokenizer, prefixT);
		}
		
		if (result.length() > 0) {
			// In lookbehind mode the prefix is zero-width; otherwise it is a non-capturing group
			// that consumes the text.
			result = (lookbehind ? "(?<=" : "(?:") + result + ")";
		}
		
		reverseAll(prefixT);
		return result;
	}
	/**
	 * Collapse tokens based on occurrence count and common prefixes.
	 * @param pre the token lists
	 * @param still the core pattern
	 * @param prefix are these prefix tokens?
	 * @param minMatches the minimum common prefix length
	 * @param xfa the look-* part of the other side
	 * @param lenient strict mode or not
	 * @return the collapsed token lists
	 */
	private List<List<String>> collapseTokens(List<List<String>> pre, 
			String still,
			boolean prefix, int minMatches, String xfa, boolean lenient) {
		// Ordered by occurrence count first, then longer lists first, then reverse lexical order;
		// only lists equal in count and tokens fall together.
		TreeSet<TokenList> p = new TreeSet<RegExpGen.TokenList>(
				new Comparator<TokenList>() {
					/** {@inheritDoc} */
					@Override
					public int compare(TokenList o1, TokenList o2) {
						if (o1.num != o2.num) {
							return o1.num - o2.num;
						} 
						List<String> t1 = o1.tokens;
						List<String> t2 = o2.tokens;
						int c = (t1.size() - t2.size());
						if (c != 0) {
							return -c;
						}
						Iterator<String> it1 = t1.iterator();
						Iterator<String> it2 = t2.iterator();
						while (it1.hasNext()) {
							c = it1.next().compareTo(it2.next());
							if (c != 0) {
								return -c;
							}
						}
						
						return 0;
					}
				});
		// Identical token lists are counted once, with num holding how many examples share them.
		Map<List<String>, TokenList> tk2tl = new HashMap<List<String>, TokenList>();
		for (List<String> l : pre) {
			TokenList tl = tk2tl.get(l);
			if (tl == null) {
				tl = new TokenList();
				tl.tokens = l;
				tk2tl.put(l, tl);
			} else {
				tl.num++;
			}
		}
		for (TokenList tl : tk2tl.values()) {
			p.add(tl);
		}
		mergeDuplicates(p);
		
		Set<List<String>> checked = new HashSet<List<String>>();
		Set<List<String>> failed = new HashSet<List<String>>();
		
		List<String> toPrune;
		do {
			toPrune = null;
			TokenList tlPrune = null;
			int tlPruneNum = -1;
			
			
			for (TokenList x1 : p) {
				for (TokenList x2 : p.tailSet(x1, false)) {
					if (x1.equals(x2)) {
						continue;
					}
					List<String> common = commonPrefix(x1.tokens, x2.tokens);
					// A common prefix is only a candidate when it keeps at least minMatches tokens
					// and differs from the one already chosen in this round.
					if (common.size() >= minMatches && !common.equals(toPrune)) {
						if (checked.contains(common)
								|| (!failed.contains(common)
										&& testMerge(still, x1, common, p, prefix, xfa, lenient))) {
							checked.add(common);
							// Among passing prefixes the longest wins; on equal length the pair
							// covering the fewest examples is kept.
							if (toPrune != null && toPrune.size() >= common.size()) {
								if (toPrune.size() != common.size()
										|| tlPruneNum != -1
										&& tlPruneNum <= x1.num + x2.num) {
									continue;
								}
							}
							toPrune = common;
							tlPrune = x1;
							tlPruneNum = x1.num + x2.num;
						} else {
							failed.add(common);
						}
					}
				}
			}
			if (toPrune != null && tlPrune != null) {
				p.remove(tlPrune);
				tlPrune.tokens = toPrune;
				p.add(tlPrune);
				mergeDuplicates(p);
			}
		} while (toPrune != null && toPrune.size() != 0);
		
		// shorten tokens based on testMerge
		for (TokenList x1 : p) {
			if (x1.tokens.size() > 1) {
				// Shortening drops two tokens at a time and keeps the shorter list only while it
				// still matches; lists of two or fewer tokens are left as they are.
				List<String> nt = new ArrayList<String>(x1.tokens).subList(0, x1.tokens.size() - 2);
				while (nt.size() > 1 
					&& testMerge(still, x1, nt, p, prefix, xfa, lenient)) {
					x1.tokens = nt;
					nt = new ArrayList<String>(x1.tokens).subList(0, nt.size() - 2);
				}
			}
		}
		return extractTokens(p);
	}
	/**
	 * Test if the tokens in the list can be merged or used as-is.
	 * @param still the core pattern
	 * @param current the current token list
	 * @param toPrune the new preferred token sequence
	 * @param otherSet the current token lists
	 * @param prefix test the prefix mode?
	 * @param xfa the look-* part to test
	 * @param lenient strict mode or not
	 */
	private boolean testMerge(String still, TokenList current, List<String> toPrune, TreeSet<TokenList> otherSet, boolean prefix, String xfa, boolean lenient) {
		List<String> old2 = current.tokens;
		try {
			// The candidate tokens are swapped in only for this test; the finally block always
			// restores the original list.
			current.tokens = toPrune;
			
			// The trial set gets copies, so merging counts there leaves the caller's lists as they were.
			TreeSet<TokenList> p = new TreeSet<RegExpGen.TokenList>(otherSet.comparator());
			for (TokenList tl : otherSet) {
				TokenList copy = new TokenList();
				copy.num = tl.num;
				copy.tokens = tl.tokens;
				p.add(copy);
			}
			mergeDuplicates(p);
			
			List<List<String>> kw = extractTokens(p);
	
			String prefixT;
			String suffixT;
			if (prefix) {
				prefixT = buildLookbehind(kw, false);
				suffixT = xfa;
			} else {
				prefixT = xfa;
				suffixT = lookaheadFor(kw, false);
			}
			String test = prefixT + still + suffixT;
			AbortablePattern p2 = null;
			try {
				p2 = compileSafe(test);
				
			} catch (RuntimeException ex) {
				return false;
			}
			try { 
				evaluateMatch(p2, 10000000, lenient, -1);
			} catch (MatchException mx) {
				// A strict match or an exact lenient one counts as success; an inexact lenient
				// match does not.
				if (!lenient || mx.exact) {
					return true;
				}
			}
		} finally {
			current.tokens = old2;
		}
		return false;
	}
	/**
	 * Evaluate and throw a match exception if necessary.
	 * @param p2 the compiled pattern
	 * @param maxOps the operation limit
	 * @param lenient the leniency setting
	 * @param tSize the total token size of expression and target
	 */
	private void evaluateMatch(AbortablePattern p2, long maxOps, boolean lenient, int tSize) throws MatchException {
		// The limit is read by the cache loader and reset here before each evaluation, so the
		// maxOps argument has no effect on it.
		matchLimit = 10000000;
		boolean exact = true;
		int ops = 0;
		try {
			int matches = 0;
			for (Map.Entry<String, List<InternalExample>> e : groups.entrySet()) {
				ReRunResult results;
				try {
					results = matchCache.get(new ReRun(p2, e.getKey()));
				} catch (ExecutionException ex) {
					// A failed cache load counts as no match, so no MatchException is thrown for
					// this pattern.
					return;
				}
				ops += results.ops;
				
				Set<String> actual = Sets.newHashSet(Lists.transform(e.getValue(), new Function<InternalExample, String>() {
			     @Override
					public String apply(InternalExample input) {
			            // Example: before "Name " and target " Bob" give "Name:Bob", which must
			            // equal what the cache loader records for a find whose group 1 spans "
			            // Bob".
			            return input.before.trim() + ":" +  input.target.trim();
			     }
			 }));
				
				// Exact means the pattern found precisely the selected spans in this container, no
				// more and no fewer; lenient mode demands this for every container.
				boolean sameSet = Objects.equal(results.results, actual);
				
				exact = exact && sameSet;
				
				
				if (lenient) {
					if (!sameSet) {
						return;
					}
				} else {
					// Outside lenient mode extra hits are tolerated, but every selected span must
					// be found; the hit count is kept so scanPatterns can prefer patterns with
					// fewer surplus matches.
					if (!results.results.containsAll(actual)) {
						return;
					}
					matches += results.results.size();
				}
				
			}
			// A pattern that passes every container is reported by throwing, which unwinds
			// straight out to generate and returns its text.
			throw new MatchException(p2.toString(), ops, exact, matches, tSize);
		} catch (RuntimeException ex) {
			// ignore
		}
	}
	/**
	 * @param x1 the first token list
	 * @param x2 the second token list
	 * @return common prefix
	 */
	private static List<String> commonPrefix(List<String> x1, List<String> x2) {
		ArrayList<String> result = new ArrayList<String>();
		int sz = Math.min(x2.size(), x1.size());
		for (int i = 0; i < sz; i++) {
			String s = x2.get(i);
			if (!s.equals(x1.get(i))) {
				break;
			}
			result.add(s);
		}
		return result;
	}
	
	/**
	 * Extract the token lists from the TokenLists.
	 * @param p the token list array
	 * @return the list of them
	 */
	private static List<List<String>> extractTokens(TreeSet<TokenList> p) {
		List<List<String>> toks = new ArrayList<List<String>>(p.size());
		for (TokenList x1 : p) {
			toks.add(x1.tokens);
		}
		return toks;
	}
	/**
	 * Merge tokens up if one is prefix of another
	 * @param p (in/out) the tokens
	 */
	private boolean mergeDuplicates(TreeSet<TokenList> p) {
		boolean result = false;
		TreeSet<TokenList> p2 = new TreeSet<RegExpGen.TokenList>(
				new Comparator<TokenList>() {
					/** {@inheritDoc} */
					@Override
					public int compare(TokenList o1, TokenList o2) {
						List<String> t1 = o1.tokens;
						List<String> t2 = o2.tokens;
						int c = (t1.size() - t2.size());
						if (c != 0) {
							return c;
						}
						Iterator<String> it1 = t1.iterator();
						Iterator<String> it2 = t2.iterator();
						while (it1.hasNext()) {
							c = it1.next().compareTo(it2.next());
							if (c != 0) {
								return c;
							}
						}
						
						return 0;
					}
				});
		p2.addAll(p);
		p.clear();
		for (TokenList tl : p2) {
			boolean dup = false;
			for (TokenList no : p) {
				// Processed shortest first, so a longer list that begins with a kept one is folded
				// into it and adds its count.
				if (startsWith(tl.tokens, no.tokens)) {
					// p is ordered by count, so the kept list is taken out while its count changes.
					p.remove(no);
					no.num += tl.num;
					p.add(no);
					dup = true;
					result = true;
					break;
				}
			}
			if (!dup) {
				p.add(tl);
			}
		}
		return result;
	}
	/**
	 * Returns the atomic group representation of the tokens.
	 * \\G((?>[a-z])|(?>[A-Z])) matches one character
	 * @param toks the tokens
	 * @return the atomic group pattern
	 */
	private static String atomicGroups(List<String> toks) {
		if (toks == null) {
			return "";
		}
		List<String> result = new ArrayList<String>(toks.size());
		for (String token : toks) {
			// Each token is atomic so it never backtracks into a shorter match, and may be
			// followed by one optional space.
			result.add("(?>" + token + ") ?");
		}
		return Joiner.on("").join(result);
	}
	/**
	 * Build a disjunctive pattern out of the tokens
	 * @param tokenizer the tokenizer
	 * @param tokens the list of tokens array
	 * @return the disjunct
	 */
	private String buildAlternation(TokenStrategy tokenizer, List<List<String>> tokens) {
		if (tokens.size() == 0) {
			return "";
		}
		List<String> toks = new ArrayList<String>(tokens.size());
		for (List<String> rx : tokens) {
			// Empty token lists are skipped, so an example with no context adds no empty
			// alternative.
			if (rx.size() > 0) {
				toks.add(atomicGroups(rx));
			}
		}
		if (toks.size() == 0) {
			return ""; // FIXME no clear answer
		}
		return alternationJoiner.join(toks);
	}
	/**
	 * Frontend to Collection empty or null test
	 * @param c the collection
	 * @return true if null or empty
	 */
	private static boolean isNullOrEmpty(Collection<?> c) {
		if (c != null) {
			return c.size() == 0;
		}
		return true;
	}
	/**
	 * @param list the list
	 * @param prefix the prefix
	 * @return true if the list starts with the elements in 
	 * the prefix list
	 */
	private static boolean startsWith(List<String> list, List<String> prefix) {
		if (prefix.size() > list.size()) {
			return false;
		}
		for (int i = 0, max = prefix.size(); i < max; i++) {
			String s = list.get(i);
			if (!s.equals(prefix.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Merge covered states together until nothing changes.
	 * @param graph the state graph to fix
	 */
	private void reduceGraph(final SetMultimap<String, String> graph) {
		while (mergeCovering(graph)) {
			
		}
	}
	/**
	 * Tries to find one large covering pattern and merges into it.
	 * @param graph the graph to merge
	 * @return true if merge was performed
	 */
	private boolean mergeCovering(final SetMultimap<String, String> graph) {
		for (String k1 : graph.keys()) {
			final String p1 = k1;
			AbortablePattern cp1 = compileSafe(p1);
			for (String k2 : graph.keys()) {
				if (p1.equals(k2)) {
					continue;
				}
				boolean allMatch = true;
				for (String in : graph.get(k2)) {
					try {
						// Null targets count as not covered.
						if (in == null || !cp1.matcher(in, CancellationToken.none()).matches()) {
							allMatch = false;
							break;
						}
					} catch (RegexException ex2) {
						allMatch = false;
						break;
					}
				}
				if (allMatch) {
					// The covering pattern takes over every target of the pattern it fully
					// matches, and the loop restarts because the key set has changed.
					graph.get(p1).addAll(graph.remove(k2));
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Select a reasonable pattern for most of the matches.
	 * @return an unanchored disjunct if possible or an anchored one
	 */
	private String selectPattern() {
		if (lastState.size() == 0) {
			return null;
		}
		if (lastState.containsKey(".*?")) {
			return ".*?";
		}
		int size = lastState.keys().size();
		
		if (size == 1) {
			return lastState.keys().iterator().next();
		}
		
		// With several remaining patterns, the tokenizer may drop those below minSupport before
		// the alternation is built.
		lastState = tokenizer.reduce(lastState, minSupport);
		
		List<String> sortedByMax = new ArrayList<String>(lastState.keys());
		Collections.sort(sortedByMax,
				new Comparator<String>() {
					/** {@inheritDoc} */
					@Override
					public int compare(String o1, String o2) {
						// Longer patterns come first so the alternation tries them before shorter
						// ones.
						return o2.length() - o1.length();
					}
				});
		if (sortedByMax.size() > 1) {
			for (int i = 0, sz = sortedByMax.size(); i < sz; i++) {
				String s = sortedByMax.get(i);
				s = "(?:" + s + ")";
				sortedByMax.set(i, s);
			}
		}

		return "(?:" + alternationJoiner.join(sortedByMax) + ")";
	}
	
	@EqualsAndHashCode
	@ToString
	@RequiredArgsConstructor
	static final class ReRunResult {
		final int ops;
		final Set<String> results;
	}
	
	
	@EqualsAndHashCode
	@ToString
	@RequiredArgsConstructor
	static final class ReRun {
		final AbortablePattern jrePattern;
		final String input;
	}

	/**
	 * Results are cached per compiled pattern and container text, up to 1000 entries, so the
	 * refine loops can retest the same pattern cheaply.
	 */
	private final LoadingCache<ReRun, ReRunResult> matchCache = CacheBuilder.newBuilder().maximumSize(1000).
			build(new CacheLoader<ReRun, ReRunResult>() {

				@Override
				public ReRunResult load(ReRun key) {
					return evaluate(key);
				}

				private ReRunResult evaluate(final ReRun key) {
					final AtomicInteger ai = new AtomicInteger();
					Matcher m = key.jrePattern.matcher(key.input, 
							new CancellationToken() {
								@Override
								public boolean isRunning() {
									// The counter rises on each isRunning poll, so a match is cut
									// off once it reaches matchLimit; a cut-off find is caught
									// below and treated as no match.
									if (ai.incrementAndGet() < matchLimit) {
										return true;
									}
									return false;
								}
						});
					boolean b = false;
					try {
						b = m.find();
					} catch (RegexException ex) {
						// an aborted match counts as no match
					}
					if (!b) {
						// A miss costs zero ops in the result, so cheap rejections never raise the
						// op totals compared in scanPatterns.
						return new ReRunResult(0, Collections.<String>emptySet());
					}
					Set<String> res = Sets.newHashSet();
					do {
						// Each hit is keyed as trimmed text before group 1, a colon, then trimmed
						// group 1 text, the same shape evaluateMatch builds from every example's
						// before and target, so the pattern must have a capturing group 1.
						res.add(key.input.substring(0, m.start(1)).trim() + ":" 
								+ key.input.substring(m.start(1), m.end(1)).trim());
					} while (m.find());
					// The cost recorded is the number of poll calls over all finds in this
					// container.
					return new ReRunResult(ai.get(), res);
				}
	});
	public boolean force;
}
