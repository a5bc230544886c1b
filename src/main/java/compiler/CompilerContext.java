package compiler;

/**
 * The context a {@link webquery.CompilationResult} compiles in; it carries no state.
 */
public class CompilerContext {
}
