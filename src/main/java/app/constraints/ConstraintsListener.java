/*
 * Receives each new constraints state computed for a work request spec.
 */
package app.constraints;

import model.WorkRequestSpec;

public interface ConstraintsListener {
    void onConstraintsStateChanged(WorkRequestSpec spec, Object state);
}
