/*
 * Stand-in for the robot control service's message bean MapInfo: the members this library calls.
 */
package com.velrerix.coreservice.robotcontrol.message.map;

public class MapInfo {
}
