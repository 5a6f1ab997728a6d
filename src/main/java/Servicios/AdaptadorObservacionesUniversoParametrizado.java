/*
 * Turns one unified analytic record into the observations used by temporal and spatial analysis.
 * For temporal use, a record from other sources yields a single observation with no subscriber and
 * a selected-subscriber count of 0, while any other record yields one observation per positive
 * related subscriber id, each tagged with the size of the related-id collection. For spatial use,
 * a record fit for spatial analysis yields one observation, carrying a subscriber only for
 * call/SMS/GPRS data linked to exactly one. Both kinds copy identifiers, order, timestamp and
 * numbers from the record.
 */
package Servicios;

import Modelo.Analisis.MetadatosObservacionTemporalUnificada;
import Modelo.Analisis.MetadatosTimelineObservacionTemporalUnificada;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AdaptadorObservacionesUniversoParametrizado {

    private AdaptadorObservacionesUniversoParametrizado() {
    }

    static List<ObservacionTemporalUnificada> temporales(
            RegistroAnaliticoUnificado registro) {

        if (registro == null) {
            return Collections.emptyList();
        }

        if (registro.getOrigenDatos()
                == OrigenRegistroAnalitico.OTRAS_FUENTES) {

            ObservacionTemporalUnificada unica =
                    temporal(registro, null);

            // Las demás fuentes no crean vínculos inferidos ni
            // inventan un identificador interno. Se mantienen como
            // observaciones de fuente externa.
            MetadatosObservacionTemporalUnificada
                    .registrarCantidadAbonadosSeleccionados(unica, 0);

            return Collections.singletonList(unica);
        }

        // Taken before filtering, so null or non-positive ids still count: related ids 7 and 0
        // give one observation tagged 2.
        int cantidadRelacionados =
                registro.getIdsAbonadosRelacionados().size();

        // Stays empty when no related id is positive, so such a record yields no temporal
        // observation.
        List<ObservacionTemporalUnificada> salida =
                new ArrayList<ObservacionTemporalUnificada>();

        // Si el registro comparte un mismo teléfono entre dos o más
        // abonados, se produce una observación por cada abonado real.
        for (Long idAbonado : registro
                .getIdsAbonadosRelacionados()) {

            if (idAbonado != null && idAbonado > 0L) {

                ObservacionTemporalUnificada observacion =
                        temporal(registro, idAbonado);

                MetadatosObservacionTemporalUnificada
                        .registrarCantidadAbonadosSeleccionados(
                                observacion,
                                cantidadRelacionados);

                salida.add(observacion);
            }
        }

        return salida;
    }

    /**
     * Returns null for a null record or one not fit for spatial analysis.
     */
    static ObservacionEspacialUnificada espacial(
            RegistroAnaliticoUnificado registro) {

        if (registro == null
                || !registro.esAptoAnalisisEspacial()) {
            return null;
        }

        Long idAbonado = null;

        // Only call/SMS/GPRS data can carry a subscriber; every other origin keeps it null.
        if (registro.getOrigenDatos()
                == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {

            int vinculados =
                    registro.getIdsAbonadosRelacionados()
                            .size();

            // With zero or several linked subscribers the id stays null instead of one being
            // picked.
            if (vinculados == 1) {
                idAbonado = registro
                        .getIdsAbonadosRelacionados()
                        .iterator()
                        .next();
            }
        }

        ObservacionEspacialUnificada o =
                new ObservacionEspacialUnificada();

        // Unlike the temporal builder, this copies the location fields and the normalized origin,
        // but not number B.
        o.setOrigenDatos(registro.getOrigenDatos());
        o.setIdAbonado(idAbonado);
        o.setIdEvento(registro.getIdEvento());
        o.setIdFuenteOtra(registro.getIdFuenteOtra());
        o.setIdRegistroOtraFuente(
                registro.getIdRegistroOtraFuente());
        o.setOrden(registro.getOrden());
        o.setFechaHora(registro.getFechaHora());
        o.setNumeroA(registro.getNumeroA());
        o.setOrigenNormalizado(
                registro.getOrigenNormalizado());
        o.setDescripcionFuente(
                registro.getDescripcionFuente());
        o.setCelda(registro.getCelda());
        o.setLocalidad(registro.getLocalidad());
        o.setProvincia(registro.getProvincia());
        o.setLatitud(registro.getLatitud());
        o.setLongitud(registro.getLongitud());
        o.setRadioCobertura(
                registro.getRadioCobertura());
        o.setAzimut(registro.getAzimut());
        o.setAperturaHorizontal(
                registro.getAperturaHorizontal());

        return o;
    }

    /**
     * Shared by both temporal paths; idAbonado is null for other sources. A null analytic type
     * gives an empty type label in the timeline metadata.
     */
    private static ObservacionTemporalUnificada temporal(
            RegistroAnaliticoUnificado registro,
            Long idAbonado) {

        ObservacionTemporalUnificada o =
                new ObservacionTemporalUnificada();

        o.setOrigenDatos(registro.getOrigenDatos());
        o.setIdAbonado(idAbonado);
        o.setIdEvento(registro.getIdEvento());
        o.setIdFuenteOtra(registro.getIdFuenteOtra());
        o.setIdRegistroOtraFuente(
                registro.getIdRegistroOtraFuente());
        o.setOrden(registro.getOrden());
        o.setFechaHora(registro.getFechaHora());
        o.setNumeroA(registro.getNumeroA());
        o.setNumeroB(registro.getNumeroB());
        o.setDescripcionFuente(
                registro.getDescripcionFuente());

        MetadatosTimelineObservacionTemporalUnificada
                .registrar(o,
                        registro.getTipoAnalitico() == null
                                ? ""
                                : registro.getTipoAnalitico()
                                        .getTextoVisible(),
                        registro.getImei(),
                        registro.getImsi(),
                        registro.getIp());

        return o;
    }
}
