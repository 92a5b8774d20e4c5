/*
 * Why a launcher job failed, as Texts.failure words it. Sizes are -1 when unknown.
 */
package org.brinovik.port.launcher;

final class Failure {
    int code;
    String detail;
    long required = -1;
    long available = -1;
}
