/*
 * Lets a widget's checked state be set from code.
 */
package com.jalrivan;

public interface ProgrammaticallyCheckable {

    void setCheckedProgrammatically(boolean check);

}
