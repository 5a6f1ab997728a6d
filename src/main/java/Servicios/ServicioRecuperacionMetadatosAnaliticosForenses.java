/*
 * Deprecated placeholder whose recuperar ignores the package data and returns zero.
 */
package Servicios;

import Modelo.DatosPaqueteForense;

@Deprecated
public final class ServicioRecuperacionMetadatosAnaliticosForenses {
    public int recuperar(DatosPaqueteForense datos) { return 0; }
}
