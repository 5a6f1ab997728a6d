package BELDELOR;
import Herramientas.CatalogoModelosImportacion;

import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.ImportadorTXT;
import Mibelio.ResultadoImportacionEventos;
import Modelo.ConfiguracionFuenteForense;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import Modelo.FamiliaFormatoForense;
import Modelo.FuenteOtra;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.ResultadoImportacionTemisAbonado;
import Servicios.ServicioAsociacionAsistidaImportacion;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioImportacionTemisAbonado;
import Servicios.ServicioTabla;
import Servicios.ServicioTrazabilidadImportacionForense;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pantalla_Principal extends javax.swing.JFrame {

    // Servicio para operar la tabla
    private ServicioTabla servicioTabla;
    
 // Servicio de búsqueda/filtrado de la tabla
    private ServicioBusquedaTabla servicioBusquedaTabla;

    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;
    private ImportadorTXT importadorTXT;
    
    // Control interno para saber si la búsqueda está activa
    private boolean busquedaActiva;
    
    
   
 /**
     * Datos generales (empresa y causa) solicitados al usuario antes de una importación.
     */
    private static final class DatosGeneralesImportacionUI {
        /**
         * Empty defaults; cancelado stays false unless the prompt is cancelled.
         */
        private String empresa = "";
        private String causa = "";
        private boolean cancelado;
    }

    private static final class ValidacionCausaImportacionUI {
        /**
         * Defaults to continuing with NO_APLICA and no declared cause. These are the values used
         * when no validation changes them.
         */
        private boolean continuar = true;
        private String causaDeclarada = "";
        private String validacion = "NO_APLICA";
        private String motivoExcepcion = "";
    }

    private JPanel AreaPrincipal;
    private JTable PlanillaPPal;
    private JTabbedPane TabCentral;

    
    // Construye el conjunto real de archivos para General. Los archivos de OTRAS FUENTES
    // se ofrecen para redirección; los PDFs sin un modelo reconocido se omiten de forma
    // segura sin OCR ni formato genérico.
    private List<File> filtrarYOfrecerRedireccionAOtrasFuentes(List<File> archivos){
        List<File> normales=new ArrayList<>();
        List<File> otrasFuentes=new ArrayList<>();
        List<File> pdfOmitidos=new ArrayList<>();
        // A null list yields an empty list, so the caller at the file chooser simply stops without
        // importing anything.
        if(archivos==null) return normales;
        DetectorPerfilFuenteReal detector=new DetectorPerfilFuenteReal();
        for(File archivo:archivos){
            if(archivo==null || !archivo.isFile()) continue;
            DetectorPerfilFuenteReal.Resultado perfil=detector.detectar(archivo);
            // Files recognised as OTRAS FUENTES never go into the returned list. If the user
            // answers No at the redirect prompt, they are not imported anywhere.
            if(perfil.isPerfilRealReconocido() && perfil.esOtraFuente()){
                otrasFuentes.add(archivo);
                continue;
            }
            // Only PDFs are dropped for an unrecognised profile or a DESCONOCIDO destination.
            // Non-PDF files with an unrecognised profile still reach the General list.
            if(archivo.getName().toLowerCase(Locale.ROOT).endsWith(".pdf") && (!perfil.isPerfilRealReconocido()
                    || perfil.getDestino()==DetectorPerfilFuenteReal.Destino.DESCONOCIDO)){
                pdfOmitidos.add(archivo);
                continue;
            }
            normales.add(archivo);
        }
        if(!pdfOmitidos.isEmpty()){
            StringBuilder nombresPdf=new StringBuilder();
            // The list of names is capped at five. For example, 8 omitted PDFs show five names
            // plus "... y 3 archivo(s) más."
            int limite=Math.min(pdfOmitidos.size(),5);
            for(int i=0;i<limite;i++){
                if(i>0) nombresPdf.append("\n");
                nombresPdf.append("• ").append(pdfOmitidos.get(i).getName());
            }
            if(pdfOmitidos.size()>limite) nombresPdf.append("\n• ... y ")
                    .append(pdfOmitidos.size()-limite).append(" archivo(s) más.");
            JOptionPane.showMessageDialog(this,"BELDELOR omitió "+(pdfOmitidos.size()==1?"un PDF":"PDFs")+
                    " sin un modelo reconocido y criterio de consulta inequívocos.\n\n"+nombresPdf+
                    "\n\nNo se utilizará OCR ni se inferirá un formato o destino genérico.",
                    "BELDELOR - PDF no reconocido",JOptionPane.WARNING_MESSAGE);
        }
        if(!otrasFuentes.isEmpty()){
            StringBuilder nombres=new StringBuilder();
            int limite=Math.min(otrasFuentes.size(),5);
            for(int i=0;i<limite;i++){
                if(i>0) nombres.append("\n");
                nombres.append("• ").append(otrasFuentes.get(i).getName());
            }
            if(otrasFuentes.size()>limite) nombres.append("\n• ... y ")
                    .append(otrasFuentes.size()-limite).append(" archivo(s) más.");
            int opcion=JOptionPane.showConfirmDialog(this,
                    "BELDELOR detectó "+(otrasFuentes.size()==1?"un archivo":"archivos")+
                    " cuyo contexto de consulta pertenece a OTRAS FUENTES.\n\n"+nombres+
                    "\n\nNo se incorporará"+(otrasFuentes.size()==1?"":"n")+
                    " en LLAMADAS, SMS Y GPRS.\n\n¿Desea continuar la importación en OTRAS FUENTES?",
                    "BELDELOR - Redirigir importación",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            if(opcion==JOptionPane.YES_OPTION){
                // Redirection happens only on an explicit Yes. Closing the dialog or answering No
                // leaves these files out.
                redirigirAOtrasFuentes(otrasFuentes);
            }
        }
        return normales;
    }
    
    private void importarTemisAbonadoRedirigido(List<File> archivos){
        // An empty or null list starts no batch.
        if(archivos==null || archivos.isEmpty()) return;
        String etiquetaModelo=CatalogoModelosImportacion.MOD_010.getCodigoVisible()+" - ABONADO";
        ejecutarLoteImportacionSincrono(archivos,etiquetaModelo,construirDescripcionLoteImportacion(archivos),
                this::importarTemisAbonadoRedirigidoConResultado);
    }
    
    /**
     * A null profile counts as not TEMIS, so callers can pass the detector result directly.
     */
    private boolean esTemisAbonadoTxt(DetectorPerfilFuenteReal.Resultado perfil){
        return perfil!=null && perfil.isPerfilRealReconocido() && perfil.esAbonado()
                && perfil.getPerfil()==DetectorPerfilFuenteReal.Perfil.TEMIS_SABANA_ABONADO_TXT;
    }
    
    private boolean importarTemisAbonadoRedirigidoConResultado(File archivo){
        if(archivo==null || !archivo.isFile()) return false;
        String modeloVisible=CatalogoModelosImportacion.MOD_010.getCodigoVisible();
        String modeloPersistencia=CatalogoModelosImportacion.MOD_010.getCodigoPersistencia();
        String tipoMonitor=modeloVisible+" - ABONADO";
        PreparacionImportacionForense preparacionForense=null;
        boolean registroForenseCompletado=false;
        // The forensic session state is captured before any preparation. The mandatory-preparation
        // check then uses the state as it was when this file started.
        boolean modoForenseActivoAlIniciar=servicioTrazabilidadImportacionForense.haySesionForenseActiva();
        actualizarMonitorImportacion(archivo,tipoMonitor,EstadoMonitorImportacion.VALIDANDO,10,0L,
                "Verificando cabecera TEMIS, criterio de abonado y valor consultado.");
        ServicioImportacionTemisAbonado servicio=new ServicioImportacionTemisAbonado();
        try{
            DetectorPerfilFuenteReal.Resultado perfil=new DetectorPerfilFuenteReal().detectar(archivo);
            // Metadata is read before the compatibility check so the error message can name the
            // detected criterion. If this read throws, the catch handles it while
            // preparacionForense is still null.
            FuenteOtra meta=servicio.leerMetadatos(archivo);
            if(!esTemisAbonadoTxt(perfil) || !servicio.esCompatible(archivo)){
                marcarErrorMonitorImportacion(archivo,tipoMonitor,"El criterio "+meta.getCriterio()+
                        " no corresponde al modelo "+modeloVisible+" de LLAMADAS, SMS Y GPRS.");
                return false;
            }
            preparacionForense=servicioTrazabilidadImportacionForense.prepararArchivo(archivo,
                    ConfiguracionFuenteForense.formatoExterno("TXT",modeloVisible,"AUTOMATICO",
                            FamiliaFormatoForense.REPORTE_ESTRUCTURADO));
            validarPreparacionForenseObligatoria(modoForenseActivoAlIniciar,preparacionForense);
            actualizarMonitorImportacion(archivo,tipoMonitor,EstadoMonitorImportacion.IMPORTANDO,35,0L,
                    "Guardando la sábana TEMIS de abonado en la Base de Datos Local.");
            // Cause and company are passed as empty strings. This path never asks the user for
            // them.
            ResultadoImportacionTemisAbonado resultado=servicio.importar(archivo,"","");
            if(resultado==null || !resultado.isExitoso()){
                // A null result gets its own message, so the forensic and monitor records always
                // carry some detail.
                String detalle=resultado==null?"El importador "+modeloVisible+" devolvió un resultado nulo.":resultado.getMensaje();
                registrarFalloImportacionForenseSeguro(preparacionForense,detalle);
                marcarErrorMonitorImportacion(archivo,tipoMonitor,detalle);
                return false;
            }
            ResultadoImportacionForense resultadoForense=servicioTrazabilidadImportacionForense.construirResultadoArchivo(true,
                    resultado.getMensaje(),resultado.getRegistros(),"AGREGAR","","NO_APLICA","",
                    "modelo="+modeloPersistencia+"; destino=LLAMADAS_SMS_GPRS; criterio="+valorSeguro(meta.getCriterio())+
                            "; valor_consultado="+valorSeguro(meta.getValorConsultado())+"; id_importacion="+
                            resultado.getIdImportacion()+"; id_abonado="+resultado.getIdAbonado(),Collections.emptyList());
            // A non-positive import id is turned into null before validation, so zero or negative
            // ids are never passed on as real ids.
            Long idImportacionOperativa=validarIdImportacionOperativaForense(preparacionForense,
                    resultado.getIdImportacion()<=0L?null:Long.valueOf(resultado.getIdImportacion()));
            RegistroOperacionImportacionForense registroForense=servicioTrazabilidadImportacionForense.registrarExito(preparacionForense,
                    resultadoForense,idImportacionOperativa);
            validarRegistroForenseConfirmado(preparacionForense,registroForense);
            // This flag is set only after the forensic success is confirmed. An exception later
            // on, while refreshing the table or tabs, still returns false, but the catch does not
            // record a failure over a success that was already recorded.
            registroForenseCompletado=true;
            actualizarMonitorImportacion(archivo,tipoMonitor,EstadoMonitorImportacion.IMPORTANDO,90,resultado.getRegistros(),
                    "Actualizando GENERAL y la pestaña del abonado "+resultado.getAbonado()+".");
            recargarTabla();
            inicializarTabsAbonados();
            // The frame switches to the General tab only when both components exist and the panel
            // is still inside the tab pane.
            if(TabCentral!=null && AreaPrincipal!=null){
                int indice=TabCentral.indexOfComponent(AreaPrincipal);
                if(indice>=0) TabCentral.setSelectedIndex(indice);
            }
            registrarAuditoria("IMPORTACION","IMPORTAR_"+modeloPersistencia,
                    modeloVisible+" de abonado importado: "+archivo.getName(),resultado.getRegistros());
            completarMonitorImportacion(archivo,tipoMonitor,resultado.getRegistros(),
                    modeloVisible+" incorporado correctamente en LLAMADAS, SMS Y GPRS.");
            mostrarEstado(modeloVisible+" de abonado importado: "+resultado.getAbonado()+" ("+
                    resultado.getRegistros()+" registros).",Color.BLUE);
            return true;
        }catch(Exception ex){
            // preparacionForense is null if the exception came from detection, metadata reading or
            // preparation itself. In that case the failure is reported with a null preparation.
            if(!registroForenseCompletado) registrarFalloImportacionForenseSeguro(preparacionForense,
                    "No se pudo importar el modelo "+modeloVisible+" de abonado: "+ex.getMessage());
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE,
                    "No se pudo importar el modelo "+modeloVisible+" de abonado "+archivo.getAbsolutePath(),ex);
            marcarErrorMonitorImportacion(archivo,tipoMonitor,ex.getMessage());
            JOptionPane.showMessageDialog(this,"No se pudo importar el modelo "+modeloVisible+" de abonado.\n\n"+
                    (ex.getMessage()==null?ex.toString():ex.getMessage()),
                    "BELDELOR - Importación "+modeloVisible,JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * Permite seleccionar uno o varios archivos TXT y los importa como TXT compatible,
     * SMS o sábana TEMIS de abonado según el formato detectado.
     */
    private void importarTXT() {

        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Archivos TXT (*.txt)", "txt"));
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("Seleccione uno o varios archivos TXT compatibles.");

        int seleccion = fc.showOpenDialog(this);

        if (seleccion != JFileChooser.APPROVE_OPTION) {
            mostrarEstado("El archivo TXT no ha sido cargado.", Color.RED);
            return;
        }

        File[] seleccionados = fc.getSelectedFiles();
        List<File> archivos = new ArrayList<File>();
        // With multi-selection enabled the selected-files array may be empty. The single selected
        // file is used as a fallback so that a one-file choice is not lost.
        if (seleccionados != null && seleccionados.length > 0) {
            archivos.addAll(Arrays.asList(seleccionados));
        } else if (fc.getSelectedFile() != null) {
            archivos.add(fc.getSelectedFile());
        }
        List<File> archivosGeneral=filtrarYOfrecerRedireccionAOtrasFuentes(archivos);
        if(archivosGeneral.isEmpty()) return;
        ejecutarLoteImportacionSincrono(archivosGeneral,"TXT / SMS / MODELOS OPERADOR",
                construirDescripcionLoteImportacion(archivosGeneral),fichero->{
                    DetectorPerfilFuenteReal.Resultado perfil=new DetectorPerfilFuenteReal().detectar(fichero);
                    // TEMIS subscriber files are routed before the format check. They skip
                    // verificadorFormato and the general-data prompt entirely.
                    if(esTemisAbonadoTxt(perfil)) return importarTemisAbonadoRedirigidoConResultado(fichero);
                    int formato=verificadorFormato(fichero);
                    // A format of 0 means incompatible. The file is reported, marked as failed in
                    // the monitor, and the rest of the batch continues.
                    if(formato==0){
                        JOptionPane.showMessageDialog(this,"El archivo seleccionado no posee un formato compatible.\n\n"+fichero.getName(),
                                "BELDELOR - Formato no compatible",JOptionPane.ERROR_MESSAGE);
                        marcarErrorMonitorImportacion(fichero,"TXT / SMS","Formato TXT no compatible.");
                        return false;
                    }
                    return importarDesdeArchivoTXT_UnificadoConResultado(fichero,formato);
                });
    }


/**
 * This public entry point discards the success flag.
 */
public void importarDesdeArchivoTXT_Unificado(File fichero, int formato) {
    importarDesdeArchivoTXT_UnificadoConResultado(fichero,formato);
}

private boolean importarDesdeArchivoTXT_UnificadoConResultado(File fichero, int formato) {

    // A format of 0 is rejected again here because this method is also reachable through the
    // public wrapper.
    if (fichero == null || !fichero.exists() || formato == 0) return false;

    // Format 2 is SMS; every other non-zero value is handled as compatible TXT.
    String tipo = (formato == 2) ? "SMS" : "TXT compatible";
    actualizarMonitorImportacion(fichero,tipo,EstadoMonitorImportacion.PREPARANDO,-1,0L,
            "Solicitando los datos generales de la fuente.");
    DatosGeneralesImportacionUI datos=solicitarDatosGeneralesImportacion("BELDELOR - Importar "+tipo,fichero.getName(),true);
    // A cancellation here happens before any forensic preparation, so only the monitor entry is
    // marked as cancelled.
    if(datos.cancelado){
        EntradaMonitorImportacion entrada=obtenerEntradaMonitorImportacion(fichero,tipo);
        if(entrada!=null) entrada.cancelar("Importación cancelada durante la carga de datos generales.");
        return false;
    }

    boolean ok;
    if (formato == 2) {
        ok = importarDesdeArchivoSMS(fichero,datos.causa,datos.empresa);
    } else {
        ok = importarDesdeArchivoTXT(fichero,datos.causa,datos.empresa);
    }

    if (ok) mostrarEstado("Archivo " + tipo + " importado correctamente.", Color.BLUE);
    return ok;
}


private boolean importarDesdeArchivoTXT(File fichero,String causa,String prestataria) {

    PreparacionImportacionForense preparacion=null;
    boolean registroForenseCompletado=false;
    // This default is replaced by the user's choice. It is only the value in effect if nothing is
    // chosen before an exception.
    String modoIncorporacion="AGREGAR";
    actualizarMonitorImportacion(fichero,"TXT",EstadoMonitorImportacion.IMPORTANDO,-1,0L,
            "Leyendo y normalizando el archivo TXT.");

    try {
        // The services are created on demand, so this method also works when they have not been
        // set up beforehand.
        if (servicioTabla == null) servicioTabla = new ServicioTabla();
        if (servicioBusquedaTabla == null) servicioBusquedaTabla = new ServicioBusquedaTabla();
        if (importadorTXT == null) importadorTXT = new ImportadorTXT();

        // Any active search filter is cleared before the next order value is read from the table
        // and rows are added. The flag is reset along with it.
        if (busquedaActiva || servicioBusquedaTabla.tieneFiltroActivo(PlanillaPPal)) {
            servicioBusquedaTabla.quitarFiltroBusqueda(PlanillaPPal);
            busquedaActiva = false;
        }
        preparacion=servicioTrazabilidadImportacionForense.prepararArchivo(fichero,
                ConfiguracionFuenteForense.archivoTextoCompatible("TXT"));

        // La causa se declara más adelante, durante la validación forense de los eventos.
        causa="";
        prestataria="";
        // The importer starts numbering its events from the table's next order value.
        int ordenInicial = servicioTabla.obtenerSiguienteOrden(PlanillaPPal);
        ResultadoImportacionEventos resultado = importadorTXT.importar(fichero,causa,prestataria,ordenInicial);

        if (resultado == null || !resultado.isExitoso()) {
            String detalle=resultado==null?"El importador devolvió un resultado nulo.":resultado.getDetalleErrores();
            registrarFalloImportacionForenseSeguro(preparacion,detalle);
            JOptionPane.showMessageDialog(this,"No se pudo importar el archivo TXT.\n\n"+detalle,
                    "BELDELOR - Importación TXT",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Three user steps run in a fixed order: cause validation, subscriber association, then
        // incorporation mode. Cancelling any of them records a forensic failure before anything is
        // persisted.
        ValidacionCausaImportacionUI validacion=validarCausaEventosForense(preparacion,resultado.getEventos());
        if(!validacion.continuar){
            registrarFalloImportacionForenseSeguro(preparacion,"Importación cancelada durante la validación forense.");
            return false;
        }
        ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision=solicitarDecisionAsociacionAsistida(fichero.getName(),resultado.getEventos());
        // A null decision means the user cancelled. Only this step also marks the monitor entry as
        // cancelled.
        if(decision==null){
            registrarFalloImportacionForenseSeguro(preparacion,"Importación cancelada durante la asociación de abonados.");
            EntradaMonitorImportacion entrada=obtenerEntradaMonitorImportacion(fichero,"TXT");
            if(entrada!=null) entrada.cancelar("Cancelada durante la asociación de abonados.");
            return false;
        }
        modoIncorporacion=resolverModoIncorporacionImportacion("Archivo: "+fichero.getName()+
                "\nRegistros importables: "+resultado.getCantidadEventos());
        // A null mode means the user cancelled the incorporation prompt.
        if(modoIncorporacion==null){
            registrarFalloImportacionForenseSeguro(preparacion,"Importación cancelada por el usuario.");
            return false;
        }
        // Events are stored before the forensic success is recorded. If registration or its
        // confirmation throws, the catch records a failure while the events stay stored.
        List<Integer> idsEventosImportados=persistirEventosImportadosCentralizado(resultado.getEventos(),modoIncorporacion,fichero.getName());
        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida asociacion=
                registrarAsociacionAsistida(fichero,fichero.getName(),"TXT_COMPATIBLE",resultado.getEventos(),
                        idsEventosImportados,decision,preparacion,null);
        // The operational id is null when the association produced no import record.
        Long idImportacionOperativa=validarIdImportacionOperativaForense(preparacion,
                asociacion.getImportacion()==null?null:asociacion.getImportacion().getIdImportacion());
        ResultadoImportacionForense resultadoForense=servicioTrazabilidadImportacionForense.construirResultadoArchivo(
                true,resultado.getMensaje(),resultado.getCantidadEventos(),modoIncorporacion,
                validacion.causaDeclarada,validacion.validacion,validacion.motivoExcepcion,
                "formato_detectado=TXT_COMPATIBLE",resultado.getErrores());
        RegistroOperacionImportacionForense registroForense=servicioTrazabilidadImportacionForense.registrarExito(
                preparacion,resultadoForense,idImportacionOperativa);
        validarRegistroForenseConfirmado(preparacion,registroForense);
        registroForenseCompletado=true;

        recargarTabla();
        registrarAuditoria("IMPORTACION","IMPORTAR_TXT","Archivo TXT compatible importado: "+fichero.getName(),resultado.getCantidadEventos());
        mostrarEstado("TXT importado: "+resultado.getCantidadEventos()+" registro(s), "+
                (asociacion.isSoloGeneral()?"solo General.":asociacion.getCantidadAbonados()+" abonado(s)."),Color.BLUE);
        completarMonitorImportacion(fichero,"TXT",resultado.getCantidadEventos(),"Importación TXT finalizada correctamente.");
        return true;

    } catch (Exception ex) {
        if(!registroForenseCompletado) registrarFalloImportacionForenseSeguro(preparacion,
                "No se pudo importar el archivo TXT: "+ex.getMessage());
        Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(this,"No se pudo importar el archivo TXT.\n\nDetalle: "+ex.getMessage(),
                "BELDELOR - Error",JOptionPane.ERROR_MESSAGE);
        marcarErrorMonitorImportacion(fichero,"TXT",ex.getMessage());
        return false;
    }
}

    }
