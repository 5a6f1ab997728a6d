package Mibelio;

import Modelo.RegistroNormalizadoImportacionUniversal;

/**
 * Contrato de recepción de registros normalizados de la importación
 * universal.
 */
@FunctionalInterface
public interface ReceptorRegistroImportacionUniversal {

    /**
     * Recibe un registro normalizado válido.
     *
     * @param registro registro normalizado extraído del archivo
     * @throws Exception si el destino no puede procesar el registro
     */
    void recibirRegistroValido(RegistroNormalizadoImportacionUniversal registro) throws Exception;
}
