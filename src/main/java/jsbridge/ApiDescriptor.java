/*
 * Value object for one API exposed to browser scripts: a Supplier for the target, a name, an
 * optional set of permitted method names and an optional origin prefix. JsBridge reads methods and
 * origin to reject calls, with null in either meaning no restriction. Equality, hashing and
 * toString cover all four fields, each compared null-safely.
 */
package jsbridge;

import com.google.common.base.Supplier;

import java.beans.ConstructorProperties;
import java.util.Set;

final class ApiDescriptor
{
    final Supplier<?> api;
    private String name;
    /**
     * Null allows every method; otherwise a method name missing from the set is refused with a
     * warning and a null return.
     */
    final Set<String> methods;
    /**
     * Checked with String.startsWith against the browser's current URL, so it works as a prefix
     * rather than an exact match; null skips the check.
     */
    final String origin;

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ApiDescriptor)) {
            return false;
        }
        final ApiDescriptor other = (ApiDescriptor)o;
        final Supplier<?> this$api = this.api;
        final Supplier<?> other$api = other.api;
        // Each labelled block exits early when the two values match (both null, or equals returns
        // true) and otherwise falls through to return false.
        Label_0065: {
            if (this$api == null) {
                if (other$api == null) {
                    break Label_0065;
                }
            }
            else if (this$api.equals(other$api)) {
                break Label_0065;
            }
            return false;
        }
        final String this$name = this.name;
        final String other$name = other.name;
        Label_0102: {
            if (this$name == null) {
                if (other$name == null) {
                    break Label_0102;
                }
            }
            else if (this$name.equals(other$name)) {
                break Label_0102;
            }
            return false;
        }
        final Set<String> this$methods = this.methods;
        final Set<String> other$methods = other.methods;
        Label_0139: {
            if (this$methods == null) {
                if (other$methods == null) {
                    break Label_0139;
                }
            }
            else if (this$methods.equals(other$methods)) {
                break Label_0139;
            }
            return false;
        }
        final String this$origin = this.origin;
        final String other$origin = other.origin;
        Label_0176: {
            if (this$origin == null) {
                if (other$origin == null) {
                    break Label_0176;
                }
            }
            else if (this$origin.equals(other$origin)) {
                break Label_0176;
            }
            return false;
        }
        return true;
    }


    @Override
    public final int hashCode() {
        // Folds each field with a multiplier of 31, and a null field adds 0, so a descriptor with
        // all four fields null hashes to 923521 (1 multiplied by 31 four times).
        int result = 1;
        final Supplier<?> $api = this.api;
        result = result * 31 + (($api == null) ? 0 : $api.hashCode());
        final String $name = this.name;
        result = result * 31 + (($name == null) ? 0 : $name.hashCode());
        final Set<String> $methods = this.methods;
        result = result * 31 + (($methods == null) ? 0 : $methods.hashCode());
        final String $origin = this.origin;
        result = result * 31 + (($origin == null) ? 0 : $origin.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "ApiDescriptor(api=" + this.api + ", name=" + this.name + ", methods=" + this.methods + ", origin=" + this.origin + ")";
    }

    /**
     * Lets bean tools match the constructor parameters to properties by these names, in this
     * order.
     */
    @ConstructorProperties({"api", "name", "methods", "origin"})
    public ApiDescriptor(final Supplier<?> api, final String name, final Set<String> methods, final String origin) {
        this.api = api;
        this.name = name;
        this.methods = methods;
        this.origin = origin;
    }
}
