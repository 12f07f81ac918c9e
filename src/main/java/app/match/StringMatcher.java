package app.match;

/**
 * Base class for string matching.
 */
public abstract class StringMatcher
{
    /**
     * @param value the string to check
     * @param rule  the rule to check it against
     * @return whether the value matches the rule
     */
    public abstract boolean matches(String value, String rule);
}
