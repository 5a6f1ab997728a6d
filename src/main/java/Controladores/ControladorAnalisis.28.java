package Controladores;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;

/**
 * Holds the latest unified analysis result and builds the contextual help text for its result
 * tabs. Each ayuda method picks a text by subview name and ends with a default text for anything
 * it does not recognise.
 */
public class ControladorAnalisis {

    /**
     * Last unified analysis result. It stays null until one is assigned, so every help builder
     * that reads it must handle null.
     */
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    // ── AYUDAS INTERNAS ───────────────────────────────────────────────────────

    private String ayudaIdentidadesTecnicas(String vista) {
        // Both the stored result and its technical-identity part may be absent. Either case
        // returns the guidance text, because there are no counts to read.
        if (ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getIdentidadTecnica() == null) {
            return "<b>Identidades técnicas</b><br><br>La familia todavía no dispone "
                    + "de un resultado vigente. Vuelva a <b>PREPARACIÓN</b>, incluya la "
                    + "familia IMEI / IMSI / IP y pulse <b>ANALIZAR</b>.";
        }
        // The counters below are read each time the help is built, so the text reflects the result
        // stored at that moment.
        final ResultadoIdentidadTecnicaUnificada t =
                ultimoResultadoUnificado.getIdentidadTecnica();
        // Null becomes an empty string, so the trim and the case-insensitive comparison below
        // never see null. "  red " and "Red" both select the RED text.
        final String sub = vista == null ? "" : vista.trim();
        // 3600 is only an initial capacity. The builder grows when the text runs longer, so
        // rewording never truncates output.
        final StringBuilder sb = new StringBuilder(3600);

        // Only "RED" (after trimming, in any letter case) selects the network text. Null, empty or
        // any other subview falls through to the HALLAZGOS text, so a new subview name needs its
        // own branch here.
        if ("RED".equalsIgnoreCase(sub)) {
            // The RED summary gives the number of entries in getVinculos(), then the
            // shared-identity, equipment/SIM variation and cross-repository counters, in that
            // order.
            sb.append("<b>IDENTIDADES TÉCNICAS · RED</b><br><br>")
              .append("Esta subpestaña representa los <b>vínculos técnicos ya "
                        + "calculados</b> dentro del mismo análisis. ")
              .append("No ejecuta un segundo análisis y no atribuye por sí sola identidad ")
              .append("personal, titularidad ni uso exclusivo de un equipo.<br><br>")
              .append("<b>Qué representa cada color:</b><br>")
              .append("• <b>IMEI</b>: naranja.<br>")
              .append("• <b>IMSI</b>: verde.<br>")
              .append("• <b>MSISDN / abonado</b>: azul.<br>")
              .append("• <b>IP</b>: violeta.<br><br>")
              .append("Los enlaces muestran asociaciones observadas entre esas ")
              .append("dimensiones técnicas dentro del universo efectivo. ")
              .append("Una IP compartida, un IMEI observado con más de una entidad ")
              .append("o una relación IMSI/IMEI son hechos descriptivos que requieren ")
              .append("interpretación contextual.<br><br>")
              .append("<b>Resultado actual:</b> ")
              .append(t.getVinculos().size()).append(" vínculo(s) visual(es)")
              .append(" · ").append(t.getAgrupamientosCompartidos())
              .append(" identidad(es) compartida(s)")
              .append(" · ").append(t.getVariacionesEquipoSim())
              .append(" variación(es) equipo/SIM")
              .append(" · ").append(t.getValoresPresentesEnAmbosRepositorios())
              .append(" cruce(s) entre repositorios.<br><br>")
              .append("Los controles de la RED permiten filtrar, buscar, paginar, ")
              .append("seleccionar, guardar/cargar disposición y exportar. ")
              .append("<b>VER REFERENCIAS</b> debe abrir únicamente los registros ")
              .append("persistentes que fundamentan la selección técnica actual.");
        } else {
            // Default branch for every subview other than RED. Its summary repeats the three
            // counters shown in RED and adds records with technical data plus the distinct IMEI,
            // distinct IMSI and relevant IP counts.
            sb.append("<b>IDENTIDADES TÉCNICAS · HALLAZGOS</b><br><br>")
              .append("Esta tabla muestra <b>hallazgos técnicos y agrupamientos</b> del mismo "
                        + "universo ya calculado. ")
              .append("No es un listado de todos los IMEI, IMSI o IP existentes: sólo expone ")
              .append("coincidencias, valores compartidos, variaciones y otros resultados que ")
              .append("cumplen los criterios de la familia técnica.<br><br>")
              .append("<b>Resumen superior:</b><br>")
              .append("• Identidades compartidas: valores técnicos observados en más de una ")
              .append("entidad/abonado según la semántica del motor.<br>")
              .append("• Variaciones de equipo/SIM: cambios observados de IMEI/IMSI; describen ")
              .append("registros, no prueban por sí solos una sustitución física.<br>")
              .append("• Cruces entre repositorios: el mismo valor técnico aparece en GENERAL y ")
              .append("OTRAS FUENTES. Cero cruces no significa que OTRAS FUENTES esté vacío.<br><br>")
              .append("<b>Columnas de la tabla:</b><br>")
              .append("• <b>ID</b>: identificador estable del hallazgo/agrupamiento.<br>")
              .append("• <b>Hallazgo</b>: tipo de resultado técnico detectado.<br>")
              .append("• <b>Valor / criterio técnico</b>: IMEI, IMSI, IP o regla concreta que ")
              .append("fundamenta el resultado.<br>")
              .append("• <b>Entidad(es) / abonados</b>: participantes relacionados con el valor ")
              .append("técnico.<br>")
              .append("• <b>Cant.</b> y <b>Registros</b>: alcance cuantitativo del resultado.<br>")
              .append("• <b>Repositorio(s)</b>: GENERAL, OTRAS FUENTES o ambos.<br>")
              .append("• <b>Primera / Última</b>: extremos temporales observados.<br>")
              .append("• <b>Referencias</b>: indica que el fundamento se resuelve de forma ")
              .append("exhaustiva contra las fuentes persistentes.<br><br>")
              .append("<b>Acciones:</b> VER REFERENCIAS abre el fundamento documental de la fila; ")
              .append("IR A RED muestra la red técnica; EXPORTAR XLSX conserva el detalle trazable.<br><br>")
              .append("<b>Resultado actual:</b> ")
              .append(t.getRegistrosConDatoTecnico()).append(" registro(s) con dato técnico")
              .append(" · ").append(t.getImeiDistintos()).append(" IMEI distinto(s)")
              .append(" · ").append(t.getImsiDistintos()).append(" IMSI distinto(s)")
              .append(" · ").append(t.getIpRelevantes()).append(" IP relevante(s)")
              .append(" · ").append(t.getAgrupamientosCompartidos()).append(" identidad(es) compartida(s)")
              .append(" · ").append(t.getVariacionesEquipoSim()).append(" variación(es) equipo/SIM")
              .append(" · ").append(t.getValoresPresentesEnAmbosRepositorios()).append(" cruce(s) entre repositorios.<br><br>")
              .append("Si la tabla está vacía pero esta familia fue calculada, significa que ")
              .append("<b>no se detectaron hallazgos técnicos de estos tipos</b> en el universo ")
              .append("efectivo; no que el análisis haya fallado.");
        }
        // The returned text is HTML fragment markup with <b> and <br> tags, not plain text.
        return sb.toString();
    }

    /**
     * Help for the relationship subviews, chosen by exact title.
     */
    private String ayudaRelaciones(String vista) {
        // Unlike the technical-identity help, these comparisons are exact and case-sensitive with
        // no trimming, so the view name must match the title character for character. Putting the
        // literal on the left keeps a null view from throwing.
        if ("Directas".equals(vista))
            return "<b>Relaciones directas</b><br><br>"
                    + "Muestra comunicaciones registradas entre los abonados seleccionados. "
                    + "Una fila identifica el par, la cantidad de eventos y el período observado.";
        if ("Contactos comunes".equals(vista))
            return "<b>Contactos comunes</b><br><br>"
                    + "Son números externos relacionados con dos o más abonados seleccionados. "
                    + "La columna <b>Común entre</b> muestra expresamente cuáles son esos "
                    + "abonados y <b>Cant. abonados</b> cuántas entidades participan. "
                    + "Los alias de un abonado nunca se computan como contactos externos comunes.";
        // Both titles share this text. It covers the single-entity case (all external contacts)
        // and the multi-entity case (exclusive contacts).
        if (("Contactos exclusivos").equals(vista) || ("Contactos del abonado").equals(vista))
            return "<b>Contactos del abonado / exclusivos</b><br><br>"
                    + "Con una sola entidad muestra sus contactos externos. Con dos o más "
                    + "entidades, son números externos que, dentro del universo y período "
                    + "analizados, sólo aparecen relacionados con un abonado. La primera columna "
                    + "identifica inmediatamente a qué abonado pertenece esa exclusividad dentro "
                    + "del análisis actual.";
        if ("Nexos".equals(vista))
            return "<b>Nexos</b><br><br>"
                    + "Resume distintos indicadores de relación entre dos abonados: "
                    + "comunicaciones directas, contactos comunes, celdas compartidas y "
                    + "coincidencias temporales. No constituye un puntaje de sospecha.";
        if ("Matriz".equals(vista))
            return "<b>Matriz relacional</b><br><br>"
                    + "Permite comparar rápidamente pares de abonados según la métrica "
                    + "seleccionada. Las filas y columnas representan entidades; cada cruce "
                    + "muestra la cantidad correspondiente.";
        if ("Red".equals(vista))
            return "<b>Red de relaciones integrada</b><br><br>"
                    + "Integra abonados analizados, comunicaciones directas, contactos comunes, "
                    + "contactos exclusivos, abonados conocidos y nexos. Una <b>entidad hoja</b> "
                    + "es un nodo con un único vecino dentro del universo representado; si existe "
                    + "comunicación de ida y vuelta sigue siendo hoja y se marca como bidireccional. "
                    + "Use las vistas Integrada, Núcleo sin hojas y Entidades hoja para reducir ruido visual.";
        // Catch-all: any view not matched above, including null or a misspelled title, gets the
        // Agrupamientos text instead of an error.
        return "<b>Agrupamientos</b><br><br>"
                + "Reúne entidades que presentan relaciones internas bajo criterios explícitos. "
                + "Los agrupamientos son descriptivos y no implican organización, coordinación "
                + "ni valoración personal automática.";
    }

    /**
     * Help for the time subviews, chosen by exact title.
     */
    private String ayudaTiempo(String vista) {
        if ("Patrones horarios".equals(vista))
            return "<b>Patrones horarios</b><br><br>"
                    + "Los gráficos muestran evolución diaria, evolución acumulada, actividad "
                    + "por hora, días de la semana y mapa de calor. La curva acumulada permite "
                    + "observar cómo crece el volumen total durante el período sin sustituir "
                    + "la lectura de la actividad diaria. La franja predominante permite reconocer "
                    + "rutinas o cambios de comportamiento temporal.";
        // One text covers both the comparison chart and the interval table. Only the
        // technical-identity help reads the stored result, so no counts are filled in here.
        if ("Línea de tiempo".equals(vista))
            return "<b>Línea de tiempo integral</b><br><br>"
                    + "<b>ACTIVIDAD TEMPORAL COMPARADA:</b> la zona superior conserva todas las entidades como contexto. "
                    + "La entidad elegida en <b>Entidad técnica</b> se resalta y las restantes se atenúan. "
                    + "En vista <b>Consolidada</b>, cada barra agrupa actividad sin distinguir LLAMADA/SMS/GPRS; en <b>Por tipo de evento</b>, cada tipo se muestra por separado."
                    + "<br><br><b>IDENTIDADES TÉCNICAS EN EL TIEMPO:</b> para la entidad seleccionada se muestran IMEI, IMSI e IP cuando esos valores existen. Un cambio observado de IMEI/IMSI describe una variación presente en los registros y no demuestra por sí solo una sustitución física de equipo o SIM."
                    + "<br><br><b>DETALLE DEL INTERVALO:</b><br>"
                    + "• <b>Entidad</b>: abonado o entidad a la que pertenece la línea temporal.<br>"
                    + "• <b>Dimensión</b>: Actividad, Tipo de evento, IMEI, IMSI o IP.<br>"
                    + "• <b>Valor</b>: en Consolidada será «Actividad consolidada»; por tipo será LLAMADA/SMS/GPRS; en técnica será el IMEI/IMSI/IP observado.<br>"
                    + "• <b>Desde / Hasta</b>: primera y última observación agrupadas dentro del intervalo. No significan actividad continua entre ambos extremos.<br>"
                    + "• <b>Observaciones</b>: cantidad de registros persistentes incluidos en ese intervalo.<br>"
                    + "• <b>Repositorio</b>: GENERAL u OTRAS FUENTES.<br>"
                    + "• <b>ID conjunto</b>: identificador determinístico del intervalo documental representado.<br>"
                    + "<br>Al hacer clic sobre una barra o una fila, BELDELOR recupera las referencias exactas de la Base de Datos Local. Para GENERAL, los G:id_evento del intervalo quedan seleccionados en segundo plano en la tabla del abonado correspondiente; VER REFERENCIAS y VER EN MAPA utilizan ese mismo conjunto exacto. La interacción no recalcula el análisis ni utiliza Ord. como identidad.";
        if ("Relevos de actividad".equals(vista))
            return "<b>Relevos de actividad</b><br><br>"
                    + "Muestra ocasiones en las que un evento de una entidad fue seguido por un "
                    + "evento de otra dentro del intervalo configurado. Describe sucesión de "
                    + "actividad; por sí sola no permite afirmar un apagado o encendido.";
        if ("Coincidencias".equals(vista))
            return "<b>Coincidencias espacio-temporales</b><br><br>"
                    + "Compara observaciones de distintas entidades próximas en el tiempo. "
                    + "BELDELOR evalúa automáticamente primero <b>MISMA CELDA</b> y, para celdas "
                    + "distintas con información técnica suficiente, <b>COBERTURAS SUPERPUESTAS</b>. "
                    + "Una coincidencia por misma celda no se duplica como superposición. "
                    + "La cobertura celular describe compatibilidad espacial, no una posición GPS exacta.";
        // Catch-all for time views: null or unmatched names get the alternating-activity text.
        return "<b>Actividad alternada</b><br><br>"
                + "Busca secuencias repetidas A→B→A. La <b>duración media A→B→A</b> es "
                + "el tiempo medio desde el primer evento de A hasta el siguiente evento "
                + "de A pasando por B. Cada salto A→B y B→A debe estar dentro de la "
                + "ventana temporal configurada.";
    }

    /**
     * Help for the spatial and trip subviews, chosen by exact title.
     */
    private String ayudaZonas(String vista) {
        if ("Resumen espacial".equals(vista))
            return "<b>Resumen espacial y movilidad</b><br><br>"
                    + "Consolida las métricas ya calculadas sobre celdas/ubicaciones, localidades, provincias, movilidad y viajes. "
                    + "En <b>VIAJES DETECTADOS EN EL TIEMPO</b>, la fila <b>TODOS</b> contiene todos los viajes del resultado y cada segmento violeta representa el intervalo entre la primera y la última observación de un viaje. "
                    + "Las filas inferiores separan esos mismos viajes por entidad. El espacio gris significa que no hay un viaje detectado para ese carril en ese intervalo. "
                    + "Origen, destino, fechas y duración de cada viaje se consultan completos en la pestaña <b>Viajes</b>. "
                    + "Los gráficos no ejecutan consultas adicionales ni representan seguimiento GPS.";
        if ("Mapa de calor".equals(vista))
            return "<b>Mapa de calor analítico</b><br><br>"
                    + "Representa concentración espacial de actividad únicamente a partir de "
                    + "registros con coordenadas válidas. La intensidad expresa cantidad de "
                    + "observaciones en ubicaciones celulares; no densidad de personas ni "
                    + "posición GPS. Los registros sin geografía continúan dentro del "
                    + "análisis general.";
        // Two titles share one text, so either tab name shows the geography help.
        if ("Celdas y mapa".equals(vista) || ("Geografía y mapa").equals(vista))
            return "<b>Geografía y mapa</b><br><br>"
                    + "El ranking ordena las celdas por utilización. En el universo histórico GENERAL puede "
                    + "representarse su cobertura directamente; en el análisis la tabla conserva el "
                    + "contexto espacial de GENERAL y OTRAS FUENTES. Una cobertura no determina la "
                    + "ubicación exacta del dispositivo.";
        // The 50 km, 80 km, 24 h and 18 h figures are literal help text. Nothing in this class
        // computes or checks them, so they have to be edited here by hand if the criteria change.
        if ("Viajes".equals(vista))
            return "<b>Viajes / recorridos relevantes</b><br><br>"
                    + "Cada fila agrupa los cambios de celda que forman un mismo episodio territorial, incluidos los tramos locales y microcambios intermedios. "
                    + "Se considera relevante cuando existe cambio de provincia, una excursión aproximada de 50 km o más, o una distancia acumulada de al menos 80 km. "
                    + "Una interrupción superior a 24 h, 18 h sin nuevo progreso territorial o una duración extrema separan recorridos distintos. "
                    + "El mapa del viaje une las antenas en secuencia sólo como guía visual: no representa una trayectoria GPS exacta.";
        if ("Viajes coincidentes".equals(vista))
            return "<b>Viajes coincidentes espacio-temporales</b><br><br>"
                    + "Compara viajes de entidades distintas y explica el motivo concreto de cada coincidencia. "
                    + "El alcance ORIGEN / DESTINO muestra únicamente convergencias, salidas comunes u origen y destino compatibles dentro de la ventana temporal. "
                    + "Las coincidencias de RECORRIDO INTERMEDIO son opcionales porque pueden existir aunque los extremos sean distintos; cuando se muestran, la tabla informa el territorio/puntos compatibles y la diferencia temporal mínima. "
                    + "Misma localidad/provincia o coberturas compatibles expresan coincidencia territorial observada y no una posición GPS exacta ni un encuentro físico demostrado.";
        if ("Patrones coincidentes".equals(vista))
            return "<b>Patrones recurrentes de viajes coincidentes</b><br><br>"
                    + "Agrupa coincidencias individuales repetidas entre el mismo par de entidades y el mismo criterio territorial. "
                    + "Distingue <b>corredores coincidentes recurrentes</b>, <b>destinos compartidos recurrentes</b>, <b>salidas compartidas recurrentes</b>, <b>coincidencias intermedias recurrentes</b> y <b>recorridos parciales recurrentes</b>. "
                    + "El mínimo de repeticiones es configurable. La tabla inferior conserva cada ocurrencia concreta: para mapa y eventos se selecciona una ocurrencia, evitando unir viajes de fechas diferentes. "
                    + "Un patrón recurrente describe repetición de compatibilidades observadas; no implica coordinación ni encuentro físico.";
        if ("Grupos coincidentes".equals(vista))
            return "<b>Grupos de viajes coincidentes</b><br><br>"
                    + "Busca convergencias, salidas o corredores que involucren <b>tres o más entidades</b> dentro de las coincidencias ya calculadas. "
                    + "El grupo sólo se forma cuando todos los pares de viajes son compatibles entre sí para el mismo territorio; A-B y B-C no forman automáticamente un grupo si A-C no coincide. "
                    + "Esto evita inferencias por mera transitividad. La cantidad mínima de entidades es configurable. "
                    + "Ver en mapa representa únicamente los viajes que integran el grupo y conserva sus identidades; la coincidencia colectiva no demuestra desplazamiento conjunto.";
        // Catch-all for zone views: null or unmatched names get the mobility-transitions text.
        return "<b>Transiciones de movilidad</b><br><br>"
                + "<b>Microcambios celulares:</b> celdas cercanas dentro de la misma localidad, sin desplazamiento territorial relevante.<br>"
                + "<b>Desplazamientos locales:</b> movimientos dentro de la misma provincia con distancia apreciable.<br>"
                + "<b>Desplazamientos relevantes:</b> cambios entre provincias o entre zonas/áreas suficientemente separadas. "
                + "Esta vista muestra los tramos técnicos individuales; la vista Viajes agrupa el recorrido completo. Inicio observado corresponde al evento de salida más temprano del tramo agregado y Fin observado al evento de llegada más tardío.";
    }

    /**
     * Help for the per-subscriber subviews, chosen by exact title.
     */
    private String ayudaPorAbonado(String vista) {
        if ("Todos los contactos".equals(vista) || ("Contactos").equals(vista))
            return "<b>Todos los contactos del universo efectivo</b><br><br>"
                    + "La tabla reúne las contrapartes y relaciones directas realmente presentes "
                    + "en el resultado vigente. <b>Común</b> significa que una contraparte externa "
                    + "aparece con dos o más abonados conocidos; <b>Exclusivo</b>, con uno solo; "
                    + "<b>Directa entre abonados</b> identifica una relación entre dos abonados "
                    + "conocidos; y <b>Relación observada</b> conserva pares que pueden provenir "
                    + "íntegramente de OTRAS FUENTES. Los conteos pertenecen al universo efectivo "
                    + "ya calculado y abrir esta vista no recalcula el análisis.";
        if ("GPRS".equals(vista))
            return "<b>GPRS</b><br><br>Mantiene la actividad de datos separada de llamadas y SMS para evitar distorsionar métricas de comunicación. Resume registros, días activos, celdas y localidades por entidad efectivamente presente en el universo analizado.";
        // Catch-all for per-subscriber views: null or unmatched names get the selected-profile
        // text.
        return "<b>Perfil seleccionado</b><br><br>Compara y detalla únicamente las entidades que participan en el universo efectivo del análisis. Un abonado seleccionado en PREPARACIÓN que haya quedado fuera de los criterios no genera un perfil vacío.";
    }

    /**
     * Help for the report subviews, chosen by exact title.
     */
    private String ayudaReporte(String vista) {
        if ("Cronología analítica".equals(vista))
            return "<b>Cronología analítica</b><br><br>No replica la matriz general. "
                    + "Cada fila representa un hallazgo completo en su momento temporal "
                    + "y conserva todos los eventos originales que lo sustentan para verlos o llevarlos al mapa.";
        if ("Capturas del reporte".equals(vista))
            return "<b>Capturas del reporte</b><br><br>"
                    + "Administra las capturas cartográficas generadas desde resultados "
                    + "analíticos y permite decidir cuáles se incorporan al PDF del "
                    + "Paquete Analítico.";
        // Catch-all for report views: null or unmatched names get the findings text.
        return "<b>Hallazgos</b><br><br>"
                + "Reúne observaciones generadas automáticamente bajo criterios explícitos. "
                + "Cada hallazgo conserva sus registros base y puede revisarse antes de generar "
                + "el Paquete Analítico. Si la tabla está vacía y esta pestaña está habilitada, "
                + "significa que la familia fue calculada pero no se detectaron hallazgos "
                + "automáticos dentro del universo efectivo; no significa que el análisis haya "
                + "fallado. No constituye una conclusión investigativa automática.";
    }

}
