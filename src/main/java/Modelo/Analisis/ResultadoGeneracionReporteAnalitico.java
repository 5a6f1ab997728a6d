/*
 * Immutable pair of a generated report file path and its report record, both stored as given.
 */
package Modelo.Analisis;

import java.nio.file.Path;

public class ResultadoGeneracionReporteAnalitico {
    private final Path archivo;
    private final RegistroReporteAnalitico registro;

    public ResultadoGeneracionReporteAnalitico(Path archivo, RegistroReporteAnalitico registro) {
        this.archivo = archivo; this.registro = registro;
    }

    public Path getArchivo() { return archivo; }
    public RegistroReporteAnalitico getRegistro() { return registro; }
}
