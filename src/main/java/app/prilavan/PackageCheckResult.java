/*
 * Package check outcome; checkPackage fills origin, oriLabel and both URLs only for category 1.
 */
package app.prilavan;

public class PackageCheckResult extends CheckResult {
    public int category;
    public int origin;
    public String oriLabel;
    public String oriUrl;
    public String oriUrlWeb;

    public PackageCheckResult() {
    }

    @Override
    public String toString() {
        // category prints under the label isBillingApp and origin under isOri.
        return String.format("Pkg:%s, isBillingApp:%s, isOri:%d, oriURL:%s, oriURLWeb:%s, oriLabel:%s", this.packageName, this.category, this.origin, this.oriUrl, this.oriUrlWeb, this.oriLabel);
    }
}
