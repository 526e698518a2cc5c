/*
 * Declares ClientCCalModel, a class with no fields or methods.
 */
package com.jalrivio.ruskin.calibration;

public class ClientCCalModel {

}
