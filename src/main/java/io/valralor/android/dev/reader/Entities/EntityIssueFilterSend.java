/*
 * Holds an ident and value pair as two public strings.
 */
package io.valralor.android.dev.reader.Entities;

public class EntityIssueFilterSend {
    public String ident;
    public String value;
}
