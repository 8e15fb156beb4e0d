/*
 * Immutable result carrying a status code, a message and five lists. Each ArrayList is wrapped in
 * an unmodifiable view rather than copied. Callers cannot change the lists through this object,
 * yet later changes to the passed ArrayLists still show through. A null list argument throws
 * NullPointerException.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultBundle {
    public final List errors;
    public final List items;
    public final String message;
    public final int status;
    public final List warnings;
    public final List tags;
    public final List children;

    public ResultBundle(int status, String message, ArrayList itemList, ArrayList errorList, ArrayList warningList, ArrayList tagList, ArrayList childList) {
        this.status = status;
        this.message = message;
        this.items = Collections.unmodifiableList(itemList);
        this.errors = Collections.unmodifiableList(errorList);
        this.warnings = Collections.unmodifiableList(warningList);
        this.tags = Collections.unmodifiableList(tagList);
        this.children = Collections.unmodifiableList(childList);
    }
}
