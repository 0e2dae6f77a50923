/*
 * Empty base type for response models; it declares no fields or methods.
 */
package com.cyvovo.neweastarjet.network.model;

public class BaseResponse {
}
