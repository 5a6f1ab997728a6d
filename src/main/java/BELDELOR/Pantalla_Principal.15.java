package BELDELOR;
import Controladores.DialogoAsignacionAbonadosImportacion;
import Herramientas.AdaptadorPlanillaOperador;
import Herramientas.AjustePantallaBELDELOR;
import Herramientas.AjustesManager;
import Herramientas.CatalogoModelosImportacion;
import Herramientas.TemaVisual;

import Mibelio.DetectorPerfilFuenteReal;
import License.GestorActivacion;
import License.LicenseManager;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioPoliticaVigenciaBeldelor;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;

import PelbeVel.PanelOtrasFuentes;
import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class Pantalla_Principal extends JFrame {
    private ServicioTabla servicioTabla;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private volatile boolean redireccionSemanticaAOtrasFuentes;
    private JTable PlanillaPPal;
    private JTabbedPane TabCentral;
    private PanelOtrasFuentes panelOtrasFuentes;

    public static void main(String[] args) {
        // Fija el escalado de Java2D; el ajuste de pantalla se resuelve desde AjustePantallaBELDELOR.
        System.setProperty("sun.java2d.uiScale", "1.0");

        // Cualquier fallo del tema aborta el arranque antes de mostrar pantallas o diálogos.
        try {
            // The theme must be set before any dialog below is created, or those dialogs would use
            // the default look and feel.
            TemaVisual.prepararInicio(AjustesManager.cargar().getModoVisual());
        } catch (Throwable exTemaInicial) {
            System.err.println("[TemaVisual][HF15NG] Error crítico de tema al iniciar BELDELOR");
            exTemaInicial.printStackTrace(System.err);
            System.exit(1);
        }
        AjustePantallaBELDELOR.instalar();

        // Impedir instancias duplicadas de BELDELOR.
        if (!InstanciaUnica.iniciar()) {
            JOptionPane.showMessageDialog(
                null,
                "BELDELOR ya se encuentra en ejecución.\n\nNo es posible abrir otra instancia del sistema.",
                "BELDELOR",
                JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }

        // Control de vigencia previo a la activación de licencia; si bloquea, el programa cierra.
        ServicioPoliticaVigenciaBeldelor.Resultado vigenciaInicio = ServicioPoliticaVigenciaBeldelor.comprobarInicio();
        if (vigenciaInicio.bloqueo) {
            ServicioPoliticaVigenciaBeldelor.mostrarAvisoObligatorio(vigenciaInicio);
            System.exit(0);
            return;
        }

        // Timeouts in milliseconds for URLConnection-based traffic. They are set before activation
        // and licence validation so those calls cannot hang startup.
        System.setProperty("sun.net.client.defaultConnectTimeout", "4000");
        System.setProperty("sun.net.client.defaultReadTimeout", "6000");

        if (!GestorActivacion.estaActivado()) {
            boolean activado = mostrarDialogoActivacion();

            if (!activado) {
                JOptionPane.showMessageDialog(
                    null,
                    "El sistema no ha sido activado.\nEl programa se cerrará.",
                    "BELDELOR - Activación requerida",
                    JOptionPane.ERROR_MESSAGE
                );
                System.exit(0);
            }
        }

        LicenseManager.initTelemetryYStrikes();
        try {
            // Redundancia: completa el espejo desde el archivo si hace falta.
            GestorActivacion.sincronizarEspejoDesdeArchivoSiHaceFalta();
        } catch (Throwable ignoradoSincronizacionEspejo) {
            // El arranque no debe modificarse por una verificación de redundancia fallida.
        }
        LicenseManager.validarLicencia();
        // Aviso no bloqueante de vencimientos próximos.
        LicenseManager.mostrarAvisosDeVencimientoNoBloqueantes();

        // The window is built and shown on the event dispatch thread. The constructor can throw
        // ClassNotFoundException, which ends the process with status 1.
        EventQueue.invokeLater(() -> {
            try {
                Pantalla_Principal principal = new Pantalla_Principal();
                AjustePantallaBELDELOR.preparar(principal);
                principal.setVisible(true);
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(
                    null,
                    "Error crítico al inicializar BELDELOR:\n" + ex.getMessage(),
                    "BELDELOR",
                    JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    /**
     * Defaults mean "continue, nothing declared". The validation methods only change validacion.
     */
    private static final class ValidacionCausaImportacionUI {
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    private ValidacionCausaImportacionUI validarCausaEventosForense(PreparacionImportacionForense preparacion, List<EventoCelda> eventos) {
        ValidacionCausaImportacionUI validacion = new ValidacionCausaImportacionUI();
        // The result stays "NO_APLICA" with continuar true unless a forensic preparation is
        // active.
        if (preparacion == null || !preparacion.isActiva()) {
            return validacion;
        }
        validacion.validacion = "METADATO_SESION_FORENSE";
        return validacion;
    }

    private ValidacionCausaImportacionUI validarCausaFilasAdaptadasForense(
            PreparacionImportacionForense preparacion,
            List<AdaptadorPlanillaOperador.FilaBeldelor> filas) {
        ValidacionCausaImportacionUI validacion = new ValidacionCausaImportacionUI();
        if (filas != null) {
            for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
                if (fila == null) {
                    continue;
                }
                // Every non-null row has empresa and causaExpediente blanked, even when the
                // forensic preparation is inactive. The caller's list is changed in place.
                fila.empresa = "";
                fila.causaExpediente = "";
            }
        }
        if (preparacion == null || !preparacion.isActiva()) {
            return validacion;
        }
        validacion.validacion = "METADATO_SESION_FORENSE";
        return validacion;
    }

    private void registrarFalloImportacionForenseSeguro(PreparacionImportacionForense preparacion, String detalle) {
        try {
            // The inactive-preparation check sits inside the try, so an exception from isActiva()
            // is also logged, and rethrown only under general atomicity.
            if (preparacion == null || !preparacion.isActiva()) {
                return;
            }
            servicioTrazabilidadImportacionForense.registrarFallo(preparacion, detalle);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            // Failures are swallowed and only logged unless the preparation demands general
            // atomicity; then the import must not go on as if the failure had been recorded, so
            // runtime exceptions propagate as they are and checked ones are wrapped in
            // IllegalStateException.
            if (preparacion != null && preparacion.isAtomicidadGeneral()) {
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new IllegalStateException("No se pudo cerrar en forma fail-closed la importación forense GENERAL.", ex);
            }
        }
    }


    private void agregarEventosImportadosATabla(List<EventoCelda> eventos) {
        if (eventos == null || eventos.isEmpty()) {
            return;
        }
        for (EventoCelda evento : eventos) {
            if (evento == null) {
                continue;
            }
            // The argument order must match the column order expected by agregarFila.
            servicioTabla.agregarFila(
                PlanillaPPal,
                evento.getOrden(),
                evento.getIdCelda(),
                evento.getCalle(),
                evento.getNro(),
                evento.getLocalidad(),
                evento.getProvincia(),
                evento.getLatitud(),
                evento.getLongitud(),
                evento.getAzimut(),
                evento.getRadioCobertura(),
                evento.getApertura(),
                evento.getEmpresa(),
                evento.getExpediente(),
                evento.getOrigen(),
                evento.getDestino(),
                evento.getInicio(),
                evento.getFin()
            );
        }
    }


    private List<EventoCelda> crearEventosAdaptadosParaPersistencia(List<AdaptadorPlanillaOperador.FilaBeldelor> filas,
                                                                    AdaptadorPlanillaOperador.TipoResultado tipoResultado,
                                                                    int ordenInicial) {
        List<EventoCelda> eventos = new ArrayList<>();
        if (filas == null || filas.isEmpty()) {
            return eventos;
        }

        // Numbering starts at ordenInicial but never below 1: 0 or -5 give 1, 2, 3...; 10 gives
        // 10, 11, 12...
        int orden = Math.max(1, ordenInicial);
        // One load timestamp is shared by the whole batch, so all its events carry the same
        // fechaCarga.
        String fechaCarga = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        boolean resultadoGprs = tipoResultado == AdaptadorPlanillaOperador.TipoResultado.GPRS;

        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            // A null row aborts the whole conversion and no partial list is returned, unlike
            // agregarEventosImportadosATabla, which skips nulls.
            if (fila == null) {
                throw new IllegalArgumentException("El adaptador produjo una fila nula.");
            }

            EventoCelda evento = new EventoCelda();
            evento.setOrden(orden++);
            evento.setIdCelda(valorSeguro(fila.celda));
            evento.setCalle(valorSeguro(fila.calle));
            evento.setNro(valorSeguro(fila.nro));
            evento.setLocalidad(valorSeguro(fila.localidad));
            evento.setProvincia(valorSeguro(fila.provincia));
            evento.setLatitud(fila.lat == null ? "" : String.valueOf(fila.lat));
            evento.setLongitud(fila.lon == null ? "" : String.valueOf(fila.lon));

            // Azimut and apertura go through normalizarEntero here, while
            // convertirFilasAdaptadasAEventos writes them with raw toString().
            Integer azimut = normalizarEntero(fila.azimut);
            evento.setAzimut(azimut == null ? "" : String.valueOf(azimut));
            evento.setRadioCobertura(fila.radioCobertura == null ? "" : String.valueOf(fila.radioCobertura));

            Integer apertura = normalizarEntero(fila.apertura);
            evento.setApertura(apertura == null ? "" : String.valueOf(apertura));

            evento.setEmpresa("");
            evento.setExpediente("");
            evento.setOrigen(valorSeguro(fila.origen));
            evento.setInicio(valorSeguro(fila.inicio));

            // For GPRS results the destino column holds the session type (default "GPRS" when
            // blank) and fin holds the duration in seconds, not an end time.
            if (resultadoGprs) {
                String tipo = fila.tipo == null || fila.tipo.trim().isEmpty() ? "GPRS" : fila.tipo.trim();
                evento.setDestino(tipo);
                evento.setFin(fila.duracionSeg == null ? "" : String.valueOf(fila.duracionSeg));
                evento.setModoOperacion("GPRS");
            } else {
                evento.setDestino(valorSeguro(fila.destino));
                evento.setFin(valorSeguro(fila.fin));
                evento.setModoOperacion(determinarModoOperacionFilaAdaptada(fila));
            }

            evento.setFechaCarga(fechaCarga);
            eventos.add(evento);
        }
        return eventos;
    }


    private List<EventoCelda> convertirFilasAdaptadasAEventos(List<AdaptadorPlanillaOperador.FilaBeldelor> filas) {
        List<EventoCelda> eventos = new ArrayList<>();
        if (filas == null) {
            return eventos;
        }
        // Numbering always restarts at 1 and no fechaCarga is set. Use
        // crearEventosAdaptadosParaPersistencia for rows that will be stored.
        int orden = 1;
        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            if (fila == null) {
                throw new IllegalArgumentException("El adaptador produjo una fila nula.");
            }
            EventoCelda evento = new EventoCelda();
            evento.setOrden(orden++);
            evento.setIdCelda(valorSeguro(fila.celda));
            evento.setCalle(valorSeguro(fila.calle));
            evento.setNro(valorSeguro(fila.nro));
            evento.setLocalidad(valorSeguro(fila.localidad));
            evento.setProvincia(valorSeguro(fila.provincia));
            evento.setLatitud(fila.lat == null ? "" : fila.lat.toString());
            evento.setLongitud(fila.lon == null ? "" : fila.lon.toString());
            evento.setAzimut(fila.azimut == null ? "" : fila.azimut.toString());
            evento.setRadioCobertura(fila.radioCobertura == null ? "" : fila.radioCobertura.toString());
            evento.setApertura(fila.apertura == null ? "" : fila.apertura.toString());
            evento.setEmpresa("");
            evento.setExpediente("");
            evento.setOrigen(valorSeguro(fila.origen));
            evento.setDestino(valorSeguro(fila.destino));
            evento.setInicio(valorSeguro(fila.inicio));
            evento.setFin(valorSeguro(fila.fin));
            evento.setModoOperacion(determinarModoOperacionFilaAdaptada(fila));
            eventos.add(evento);
        }
        return eventos;
    }


    private String resolverTipoFuenteAsistidaExterna(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado) {
        if (resultado == null || resultado.fuenteAsociacionAbonado == null) {
            return "FORMATO_EXTERNO_ASISTIDO";
        }
        // Each known subscriber source maps to its own "_ASISTIDO" code. A null result, a null
        // source or an unlisted source falls back to "FORMATO_EXTERNO_ASISTIDO".
        if (resultado.fuenteAsociacionAbonado == AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF) {
            return "MOD_002_ASISTIDO";
        }
        if (resultado.fuenteAsociacionAbonado == AdaptadorPlanillaOperador.FuenteAsociacionAbonado.EMPRESA_563043) {
            return CatalogoModelosImportacion.MOD_009.getCodigoPersistencia() + "_ASISTIDO";
        }
        if (resultado.fuenteAsociacionAbonado == AdaptadorPlanillaOperador.FuenteAsociacionAbonado.REPORTE_OPERADOR) {
            return "REPORTE_OPERADOR_ASISTIDO";
        }
        return "FORMATO_EXTERNO_ASISTIDO";
    }

    private String construirDatosTecnicosAdaptacion(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado) {
        if (resultado == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Produces e.g. "tipo_resultado=GPRS; hoja_resultado=Hoja1; fila_encabezado_resultado=0;
        // ...". Header rows are appended as raw numbers, and datos_buscados appears only when
        // metadatos is present.
        sb.append("tipo_resultado=").append(resultado.tipoResultado == null ? "" : resultado.tipoResultado.name());
        sb.append("; hoja_resultado=").append(valorSeguro(resultado.hojaResultado));
        sb.append("; fila_encabezado_resultado=").append(resultado.headerRowResultado);
        sb.append("; hoja_tecnicos=").append(valorSeguro(resultado.hojaTecnicos));
        sb.append("; fila_encabezado_tecnicos=").append(resultado.headerRowTecnicos);
        sb.append("; hoja_criterio=").append(valorSeguro(resultado.hojaCriterio));
        sb.append("; fuente_asociacion_abonado=").append(resultado.fuenteAsociacionAbonado == null ? "" : resultado.fuenteAsociacionAbonado.name());
        sb.append("; deteccion_abonado=").append(valorSeguro(resultado.detalleDeteccionAbonado));
        if (resultado.metadatos != null) {
            sb.append("; datos_buscados=").append(valorSeguro(resultado.metadatos.datosBuscados));
        }
        return sb.toString();
    }

    private ServicioAbonados.ContextoAuditoria construirContextoAuditoriaAbonados(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado,
                                                                PreparacionImportacionForense preparacion,
                                                                RegistroOperacionImportacionForense registroForense) {
        // Only a GPRS result gives "GPRS". A null result or any other type gives "LLAMADAS".
        String modoOperacion = resultado != null && resultado.tipoResultado == AdaptadorPlanillaOperador.TipoResultado.GPRS
            ? "GPRS"
            : "LLAMADAS";
        return construirContextoAuditoriaAbonados(modoOperacion, preparacion, registroForense);
    }

    private ServicioAbonados.ContextoAuditoria construirContextoAuditoriaAbonados(String modoOperacion,
                                                                PreparacionImportacionForense preparacion,
                                                                RegistroOperacionImportacionForense registroForense) {
        // A null or blank mode becomes "IMPORTACION_ASISTIDA". Values are trimmed, so " GPRS "
        // becomes "GPRS".
        String modoSeguro = valorSeguro(modoOperacion).isEmpty() ? "IMPORTACION_ASISTIDA" : valorSeguro(modoOperacion);
        // The forensic audit context needs an active preparation, a positive session id and a
        // positive operation id. If any is missing, the normal context is used.
        if (preparacion != null
                && preparacion.isActiva()
                && preparacion.getSesion() != null
                && preparacion.getSesion().getIdSesion() != null
                && preparacion.getSesion().getIdSesion() > 0
                && registroForense != null
                && registroForense.getIdOperacion() > 0) {
            return ServicioAbonados.ContextoAuditoria.forense(
                modoSeguro,
                preparacion.getSesion().getIdSesion(),
                registroForense.getIdOperacion(),
                registroForense.getHashResultante()
            );
        }
        return ServicioAbonados.ContextoAuditoria.normal(modoSeguro);
    }

    private ServicioAsociacionAsistidaImportacion.DecisionAsociacion solicitarDecisionAsociacionAsistida(String descripcionFuente, List<EventoCelda> eventos) {
        int politica = obtenerPoliticaAsociacionLoteActual();
        if (asociacionSoloGeneralSinAnalisis()) {
            return ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral();
        }
        ServicioAsociacionAsistidaImportacion servicio = new ServicioAsociacionAsistidaImportacion(
            new ServicioAbonados("CONSULTA_ASOCIACION_ASISTIDA"));
        ServicioAsociacionAsistidaImportacion.AnalisisCandidatos analisis = servicio.analizarCandidatos(eventos);
        // Active subscribers are loaded only when the policy is 0. Otherwise the dialog gets an
        // empty list.
        List<Abonado> abonadosActivos = politica == 0
            ? servicio.listarAbonadosActivos()
            : Collections.<Abonado>emptyList();
        // Loops until the decision passes validation or the user cancels. An incompatible choice
        // shows a warning and reopens the dialog with the same analysis.
        while (true) {
            ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision = DialogoAsignacionAbonadosImportacion.solicitar(
                this,
                descripcionFuente,
                analisis,
                abonadosActivos);
            // A null decision means cancellation and is passed back to the caller as null.
            if (decision == null) {
                return null;
            }
            try {
                servicio.validarDecisionAntesDeImportar(analisis, decision);
                return decision;
            } catch (IllegalArgumentException seleccionIncompatible) {
                JOptionPane.showMessageDialog(
                    this,
                    "La asociación elegida no es compatible con las comunicaciones del archivo.\n\n"
                    + seleccionIncompatible.getMessage()
                    + "\n\nNo se incorporaron registros. Corrija la selección o cancele la importación.",
                    "BELDELOR - Validación previa de abonados",
                    JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida registrarAsociacionAsistida(File fuente, String nombreFuente, String tipoFuente,
                                                                    List<EventoCelda> eventos, List<Integer> idsEventos,
                                                                    ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision,
                                                                    PreparacionImportacionForense preparacion,
                                                                    RegistroOperacionImportacionForense registroForense) {
        ServicioAbonados.ContextoAuditoria contexto = construirContextoAuditoriaAbonados(
            "IMPORTACION_ASISTIDA", preparacion, registroForense);
        ServicioAsociacionAsistidaImportacion servicio = new ServicioAsociacionAsistidaImportacion(
            new ServicioAbonados(contexto));
        // Non-positive forensic ids are passed as null, so the association is stored without
        // forensic links.
        Long idFuenteForense = registroForense != null && registroForense.getIdFuentePrincipal() > 0
            ? Long.valueOf(registroForense.getIdFuentePrincipal())
            : null;
        Long idOperacionForense = registroForense != null && registroForense.getIdOperacion() > 0
            ? Long.valueOf(registroForense.getIdOperacion())
            : null;
        return servicio.registrarAsociacion(
            fuente,
            nombreFuente,
            tipoFuente,
            eventos,
            idsEventos,
            decision,
            idFuenteForense,
            idOperacionForense);
    }

    private void validarRegistroForenseConfirmado(PreparacionImportacionForense preparacion,
                                                  RegistroOperacionImportacionForense registroForense) {
        // Con la preparación forense activa, el registro de trazabilidad debe haberse confirmado.
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        // The message assumes the events were already incorporated, so this check belongs after
        // the import and before any closing step.
        if (registroForense == null || registroForense.getIdOperacion() <= 0 || registroForense.getIdFuentePrincipal() <= 0) {
            throw new IllegalStateException(
                "La importación fue incorporada, pero no pudo confirmarse el registro de trazabilidad forense.");
        }
    }

    // Con la preparación forense activa, exige un id_importacion válido antes del sellado
    // forense final. No crea un nuevo id.
    private Long validarIdImportacionOperativaForense(PreparacionImportacionForense preparacion, Long idImportacion) {
        // When no forensic preparation is active, the id is returned unchanged, even if it is
        // null.
        if (preparacion == null || !preparacion.isActiva()) {
            return idImportacion;
        }
        if (idImportacion == null || idImportacion <= 0) {
            throw new IllegalStateException(
                "La importación GENERAL no posee id_importacion válido antes del sellado forense final.");
        }
        return idImportacion;
    }

    private String valorSeguro(String valor) {
        // Trims as well as null-guards, so a whitespace-only value becomes "".
        return valor == null ? "" : valor.trim();
    }


    private void importarArchivosAbonadoRedirigidos(List<File> archivos) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }
        List<File> temisAbonado = new ArrayList<>();
        List<File> temisPdfAbonado = new ArrayList<>();
        List<File> excelAbonado = new ArrayList<>();
        DetectorPerfilFuenteReal detector = new DetectorPerfilFuenteReal();

        for (File archivo : archivos) {
            // Missing paths and directories are skipped without notice.
            if (archivo == null || !archivo.isFile()) {
                continue;
            }
            DetectorPerfilFuenteReal.Resultado perfil = detector.detectar(archivo);
            // Sólo se redirigen los archivos con perfil real de abonado reconocido.
            if (!perfil.esAbonado() || !perfil.isPerfilRealReconocido()) {
                continue;
            }
            // Extensions are matched case-insensitively with Locale.ROOT, so "A.XLSX" counts as
            // Excel whatever the default locale. Other extensions are silently dropped.
            String nombre = archivo.getName().toLowerCase(java.util.Locale.ROOT);
            if (nombre.endsWith(".txt")) {
                temisAbonado.add(archivo);
            } else if (nombre.endsWith(".pdf")) {
                temisPdfAbonado.add(archivo);
            } else if (nombre.endsWith(".xls") || nombre.endsWith(".xlsx")) {
                excelAbonado.add(archivo);
            }
        }

        // Groups are imported in a fixed order: Excel, then TXT, then PDF. Each group first
        // selects tab 0.
        if (!excelAbonado.isEmpty()) {
            TabCentral.setSelectedIndex(0);
            ejecutarLoteImportacionSincrono(
                excelAbonado,
                "SÁBANA DE ABONADO - OPERADOR",
                construirDescripcionLoteImportacion(excelAbonado),
                this::importarFormatoExternoSeleccionado);
        }
        if (!temisAbonado.isEmpty()) {
            TabCentral.setSelectedIndex(0);
            importarTemisAbonadoRedirigido(temisAbonado);
        }
        if (!temisPdfAbonado.isEmpty()) {
            TabCentral.setSelectedIndex(0);
            ejecutarLoteImportacionSincrono(
                temisPdfAbonado,
                "MOD-002 - ABONADO",
                construirDescripcionLoteImportacion(temisPdfAbonado),
                this::importarFormatoExternoSeleccionado);
        }
    }

    private void redirigirAOtrasFuentes(List<File> archivos) {
        if (archivos == null || archivos.isEmpty()) {
            return;
        }
        if (panelOtrasFuentes == null) {
            JOptionPane.showMessageDialog(
                this,
                "Los archivos corresponden a OTRAS FUENTES, pero el módulo no está disponible en este momento.",
                "BELDELOR - Redirección de importación",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The flag is volatile so other threads see it once it is set. It is set only when the
        // panel exists; the warning path leaves it unchanged.
        redireccionSemanticaAOtrasFuentes = true;
        TabCentral.setSelectedComponent(panelOtrasFuentes);
        // Se pasa una copia para no compartir la lista del llamador.
        panelOtrasFuentes.importarArchivosRedirigidos(new ArrayList<>(archivos));
    }


}
