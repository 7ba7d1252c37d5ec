/*
 * Checked error that Base64.decode throws for malformed input.
 */
package com.game.utils;

public class Base64DecoderException extends Exception
{
    public Base64DecoderException()
    {
        super();
    }

    public Base64DecoderException(String s)
    {
        super(s);
    }
}
