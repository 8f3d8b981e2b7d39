// Stand-in for Fiksu install tracking: thrown when the app is not set up for it.
package com.fiksu.asotracking;

public class FiksuIntegrationError extends Exception
{
    public FiksuIntegrationError(String message)
    {
        super(message);
    }
}
