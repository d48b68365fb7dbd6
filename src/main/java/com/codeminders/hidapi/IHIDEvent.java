/*
 * An empty interface that declares no methods or constants.
 */
package com.codeminders.hidapi;

public interface IHIDEvent 
{
}
