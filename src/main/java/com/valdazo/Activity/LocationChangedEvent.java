/*
 * Declares an empty event type that carries no data of its own.
 */
package com.valdazo.Activity;

public class LocationChangedEvent {
}
