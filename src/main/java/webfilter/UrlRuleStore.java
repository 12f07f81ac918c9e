/*
 * Holds one list of parsed URL rules for each of four types, 0 to 3, inside a lazily created
 * singleton whose public methods are all synchronized. Each rule is built by
 * UrlPatternUtils.parseRule and tagged with the caller's package id, which removeRule and
 * updateRule use to find it. A type outside 0 to 3 makes these methods throw
 * IndexOutOfBoundsException.
 */
package webfilter;

import webfilter.UrlPatternUtils.UrlRule;

import java.util.ArrayList;
import java.util.List;

public class UrlRuleStore {

    private static UrlRuleStore instance;
    private List< UrlRule > rules0 = new ArrayList< UrlRule >();
    private List< UrlRule > rules1 = new ArrayList< UrlRule >();
    private List< UrlRule > rules2 = new ArrayList< UrlRule >();
    private List< UrlRule > rules3 = new ArrayList< UrlRule >();
    private List< List< UrlRule > > rulesByType = new ArrayList< List< UrlRule > >();

    private UrlRule createRule( String pattern, long pk ) {
        UrlRule rule = UrlPatternUtils.parseRule(pattern);
        rule.packageId = pk;
        return rule;
    }

    private UrlRuleStore() {
        rulesByType.add( rules0 );
        rulesByType.add( rules1 );
        rulesByType.add( rules2 );
        rulesByType.add( rules3 );
    }

    public static synchronized UrlRuleStore getInstance() {
        if ( instance == null ) {
            instance = new UrlRuleStore();
        }
        return instance;
    }

    public synchronized void addRule( int nType, String pattern, long pk ) {
        rulesByType.get( nType ).add( createRule( pattern, pk ) );
    }

    public synchronized void clearRules( int nType ) {
        rulesByType.get( nType ).clear();
    }

    /**
     * Only the first rule with the id is removed; breaking right after remove keeps the for-each
     * iterator from advancing over a changed list, which would throw
     * ConcurrentModificationException.
     */
    public synchronized void removeRule( int nType, int pk ) {
        //with pk
        List< UrlRule > rules = rulesByType.get( nType );
        int i = 0;
        for ( UrlRule rule : rules ) {
            if ( rule.packageId == pk ) {
                rules.remove( i );
                break;
            }
            i++;
        }
    }

    /**
     * The stored list itself is returned, so later store changes show up in it.
     */
    public synchronized List< UrlRule > getRules( int nType ) {
        return rulesByType.get( nType );
    }

    /**
     * The old rules are cleared before parsing, and pks is read by position, so a shorter pks list
     * throws partway and leaves only the rules added so far.
     */
    public synchronized void setRules( int nType, List< String > rules, List< Integer > pks ) {
        List< UrlRule > patternRules = rulesByType.get( nType );
        patternRules.clear();
        int i = 0;
        for ( String rule : rules ) {
            patternRules.add( createRule( rule, pks.get( i ) ) );
            i++;
        }
    }

    /**
     * Only the first rule with that id is replaced, by a newly parsed rule with the same id; an id
     * with no rule changes nothing.
     */
    public synchronized void updateRule( int nType, long nPK, String updatedRule ) {
        List< UrlRule > rules = rulesByType.get( nType );
        int i = 0;
        for ( UrlRule rule : rules ) {
            if ( rule.packageId == nPK ) {
                rules.set( i, createRule( updatedRule, nPK ) );
                break;
            }
            i++;
        }
    }

}
