/*
 * Lets a screen put off its own removal from the stack by holding the pop Runnable until it
 * chooses to run it.
 */
package com.privolor.navigation;

/**
 * A CONTENT screen fragment that can hold back the pop on Back. When shouldInterceptBack is true,
 * FragmentStackManager hands it the pop, and the fragment runs it when it is ready to go.
 */
public interface BackInterceptor {
    boolean shouldInterceptBack();

    void interceptBack(Runnable pop);
}
