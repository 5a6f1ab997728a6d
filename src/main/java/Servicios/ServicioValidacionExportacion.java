/*
 * Checks a list of cell events before KMZ export, field by field, and counts how many were
 * evaluated, valid and invalid, keeping one observation per invalid event. validarParaKMZ passes
 * each event to validarEventoParaKMZ, where an empty string means the event is valid. It then
 * hands the filled result to registrarValidacionForenseSiCorresponde. That step acts only when
 * ServicioModoForense reports an active session: it checks dataset integrity, takes the dataset
 * hash, builds a validation request from the counts, and copies the returned identifiers, report
 * data and hashes back onto the result the caller receives.
 */
package Servicios;

import Modelo.EventoCelda;
import Modelo.ResultadoRegistroValidacionForense;
import Modelo.SesionModoForense;
import Modelo.SolicitudRegistroValidacionForense;

import java.util.List;

public class ServicioValidacionExportacion {

    public ResultadoValidacionExportacion validarParaKMZ(List<EventoCelda> eventos) {
        ResultadoValidacionExportacion resultado = new ResultadoValidacionExportacion();

        // A null or empty list skips the loop but still reaches forensic registration, where zero
        // evaluated records gives SIN_REGISTROS.
        if (eventos != null && !eventos.isEmpty()) {
            for (EventoCelda e : eventos) {
                // The count rises before validation, so a null entry counts as evaluated and then
                // as invalid with the message "Registro nulo.".
                resultado.incrementarEvaluados();

                String observacion = validarEventoParaKMZ(e);

                if (observacion.isEmpty()) {
                    resultado.incrementarValidos();
                } else {
                    resultado.incrementarInvalidos();
                    resultado.agregarObservacion(observacion);
                }
            }
        }

        registrarValidacionForenseSiCorresponde(resultado);

        return resultado;
    }

    /**
     * La validación previa a exportación se registra como evento forense cuando
     * hay una sesión forense activa.
     */
    private void registrarValidacionForenseSiCorresponde(ResultadoValidacionExportacion resultado) {
        // A new ServicioModoForense is created on each call; with no active session nothing is
        // registered and the result carries no forensic identifiers.
        ServicioModoForense servicioModoForense = new ServicioModoForense();
        SesionModoForense sesion = servicioModoForense.obtenerSesionActiva();
        if (sesion == null) {
            return;
        }

        // Integrity is checked before the hash is taken, and that hash is sent as the dataset
        // state the validation ran against.
        servicioModoForense.verificarIntegridadDatasetSesionActiva();
        String hashAntes = servicioModoForense.calcularHashLogicoDatasetActual();
        SolicitudRegistroValidacionForense solicitud = new SolicitudRegistroValidacionForense();
        solicitud.setTipoValidacion("VALIDACION_EXPORTACION_KMZ");
        // The outcome follows the counts: 0 evaluated gives SIN_REGISTROS, 10 evaluated with 2
        // invalid gives VALIDO_CON_OBSERVACIONES, and 10 with 0 invalid gives VALIDO.
        solicitud.setResultado(resultado.getRegistrosEvaluados() == 0
                ? "SIN_REGISTROS"
                : (resultado.tieneInvalidos() ? "VALIDO_CON_OBSERVACIONES" : "VALIDO"));
        solicitud.setAccionUsuario("VALIDACION_PREVIA_A_EXPORTACION");
        solicitud.setDetalle(resultado.construirResumen());
        solicitud.setContenidoReporte("BELDELOR - VALIDACIÓN PREVIA A EXPORTACIÓN KMZ\n\n" + resultado.construirResumen());
        solicitud.setNombreReporteSugerido("BELDELOR_Validacion_Exportacion_KMZ.txt");
        solicitud.setHashDatasetAntes(hashAntes);
        solicitud.setCantidadRegistrosEvaluados(resultado.getRegistrosEvaluados());
        solicitud.setCantidadRegistrosValidos(resultado.getRegistrosValidos());
        // The invalid count fills both the observations and the errors fields; this validation
        // proposes or applies no corrections or deletions, so those stay zero.
        solicitud.setCantidadObservaciones(resultado.getRegistrosInvalidos());
        solicitud.setCantidadErrores(resultado.getRegistrosInvalidos());
        solicitud.setCantidadCorreccionesPropuestas(0);
        solicitud.setCantidadCorreccionesAplicadas(0);
        solicitud.setCantidadEliminacionesPropuestas(0);

        ResultadoRegistroValidacionForense registro = servicioModoForense.registrarValidacionForense(solicitud);
        // With a null registration result the forensic fields on the result stay unset, and the
        // counts are still returned to the caller.
        if (registro != null) {
            resultado.setIdValidacionForense(registro.getIdValidacion());
            resultado.setIdOperacionForense(registro.getIdOperacion());
            resultado.setNombreReporteForense(registro.getNombreReporte());
            resultado.setRutaReporteForense(registro.getRutaReporte());
            resultado.setHashReporteForenseSha256(registro.getHashReporteSha256());
            resultado.setHashDatasetValidado(registro.getHashDatasetAntes());
        }
    }

    private String validarEventoParaKMZ(EventoCelda e) {
        if (e == null) {
            return "Registro nulo.";
        }

        // The prefix names the event in its observation, e.g. order 5 and cell " A12 " gives "Ord.
        // 5 / Celda A12"; with a blank cell id only the order part is used.
        String orden = e.getOrden() == null ? "Sin Ord." : "Ord. " + e.getOrden();
        String celda = safe(e.getIdCelda());
        String prefijo = celda.isEmpty() ? orden : orden + " / Celda " + celda;

        StringBuilder sb = new StringBuilder();

        String lat = safe(e.getLatitud());
        String lon = safe(e.getLongitud());
        String az = safe(e.getAzimut());
        String rc = safe(e.getRadioCobertura());
        String apertura = safe(e.getApertura());

        // Each numeric field goes through three stages: present, parseable, in range. Only the
        // first failing stage adds a message, and every field is checked, so one observation can
        // list several problems.
        if (lat.isEmpty()) {
            sb.append("falta Latitud; ");
        } else if (!esDoubleValido(lat)) {
            sb.append("Latitud inválida; ");
        } else {
            double latitud = parseDouble(lat);
            if (latitud < -90 || latitud > 90) {
                sb.append("Latitud fuera de rango; ");
            }
        }

        if (lon.isEmpty()) {
            sb.append("falta Longitud; ");
        } else if (!esDoubleValido(lon)) {
            sb.append("Longitud inválida; ");
        } else {
            double longitud = parseDouble(lon);
            if (longitud < -180 || longitud > 180) {
                sb.append("Longitud fuera de rango; ");
            }
        }

        if (az.isEmpty()) {
            sb.append("falta Azimut; ");
        } else if (!esDoubleValido(az)) {
            sb.append("Azimut inválido; ");
        } else {
            double azimut = parseDouble(az);
            // Both ends are accepted, so 0 and 360 pass.
            if (azimut < 0 || azimut > 360) {
                sb.append("Azimut fuera de rango; ");
            }
        }

        if (rc.isEmpty()) {
            sb.append("falta Radio de Cobertura; ");
        } else if (!esDoubleValido(rc)) {
            sb.append("Radio de Cobertura inválido; ");
        } else if (parseDouble(rc) <= 0) {
            sb.append("Radio de Cobertura menor o igual a cero; ");
        }

        // Aperture is optional: an empty value passes, only a non-empty unparseable value is
        // reported, and no range applies.
        if (!apertura.isEmpty() && !esDoubleValido(apertura)) {
            sb.append("Apertura inválida; ");
        }

        // Trimming drops the space of the last "; ", giving e.g. "Ord. 5: falta Latitud; Azimut
        // fuera de rango;".
        return sb.length() == 0 ? "" : prefijo + ": " + sb.toString().trim();
    }

    private boolean esDoubleValido(String valor) {
        try {
            if (valor == null || valor.trim().isEmpty()) {
                return false;
            }
            // A comma is read as the decimal separator, so "-34,6" parses as -34.6; the parsed
            // value is only used to test the format.
            Double.parseDouble(valor.trim().replace(",", "."));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called only after esDoubleValido has accepted the same string, so the same conversion cannot
     * throw here.
     */
    private double parseDouble(String valor) {
        return Double.parseDouble(valor.trim().replace(",", "."));
    }

    /**
     * Because of the trim, a value of only spaces counts as missing.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
