package compiler;

/**
 * The context a {@link webquery.ConfigurationCompiler} compiles in; it carries no state.
 */
public class CompilerContext {
}
