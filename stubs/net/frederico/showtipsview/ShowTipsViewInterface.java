/*
 * Replacement for the show-tips library's callback: told when the user closes a tip with its
 * button.
 */
package net.frederico.showtipsview;

public interface ShowTipsViewInterface {

    void gotItClicked();
}
