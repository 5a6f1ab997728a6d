/*
 * Prepares a fresh local SQLite database when a forensic session was left open, after taking a
 * hash-verified backup of the old one. detectarAntesDelArranque reads the database in query-only
 * mode and reports the latest open session and its unconfirmed inventories as a Situacion. That
 * Situacion can be passed to crearEntornoNuevoConRespaldo, which records it in the backup
 * manifest. That method serialises callers with an in-process monitor plus a file lock. It then
 * either replaces the fixed beldelor.db with an empty file or, when another base is active,
 * creates a new file under Entornos. A pending marker written before the swap lets
 * completarRecuperacionPendienteAlInicio repair an interrupted swap from the backup on a later
 * run.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ServicioRecuperacionForense15DX {
    /**
     * Name of the file under Soporte that holds the name of a database under Entornos; every
     * completed recovery deletes it.
     */
    private static final String SELECTOR="entorno_activo_15dx.txt";
    /**
     * Marker file holding the RECUPERACION_ backup folder name; its presence means a swap of
     * beldelor.db started but was not confirmed, and ejecutar refuses to run while it exists.
     */
    private static final String PENDIENTE="recuperacion_15dx2.pendiente";
    /**
     * Second-resolution timestamp; combined with eight UUID characters it keeps names unique when
     * two recoveries fall in the same second.
     */
    private static final DateTimeFormatter FECHA=DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Serialises recovery and startup restoration within this JVM; the file lock in
     * crearEntornoNuevoConRespaldo covers other processes.
     */
    private static final Object MUTEX=new Object();

    /**
     * The session UUID is empty when no open session is found, and the pending map is copied into
     * an unmodifiable map in insertion order, so later changes to the caller's map do not show
     * through.
     */
    public static final class Situacion{
        public final String uuidSesion; public final Map<String,String> inventariosPendientes;
        public Situacion(String uuid,Map<String,String> pendientes){uuidSesion=uuid;inventariosPendientes=Collections.unmodifiableMap(new LinkedHashMap<>(pendientes));}
        public boolean requiereAtencion(){return !inventariosPendientes.isEmpty();}
    }

    private ServicioRecuperacionForense15DX(){}
    private static Path soporte(){return Path.of(System.getProperty("user.home"),"BELDELOR","Soporte");}
    private static Path fija(){return soporte().resolve("beldelor.db");}
    /**
     * Falls back to the fixed file when there is no selector; the name must match the
     * recovered-database pattern, which has no path separators and so cannot resolve outside
     * Entornos.
     */
    private static Path activaAnterior() throws IOException{
        Path selector=soporte().resolve(SELECTOR); if(!Files.exists(selector))return fija();
        String nombre=Files.readString(selector,StandardCharsets.UTF_8).trim();
        if(!nombre.matches("beldelor_recuperado_[0-9]{8}_[0-9]{6}_[0-9a-f]{8}\\.db"))
            throw new IOException("La selección anterior de base no es válida.");
        Path ruta=soporte().resolve("Entornos").resolve(nombre);
        if(!Files.isRegularFile(ruta))throw new IOException("No se encuentra la base seleccionada anteriormente.");
        return ruta;
    }

    /**
     * Returns an empty Situacion when the file is missing or zero bytes, or when the session table
     * does not exist; SQL or I/O failures become IllegalStateException.
     */
    public static Situacion detectarAntesDelArranque(){
        Path archivo=ConexionSQLite.obtenerArchivoBaseDatos().toPath();
        try{if(!Files.isRegularFile(archivo)||Files.size(archivo)==0)return new Situacion("",Map.of());}catch(IOException ex){throw new IllegalStateException("No se pudo comprobar la Base de Datos Local.",ex);}
        // query_only makes this connection refuse writes, so the check cannot alter the database
        // it inspects.
        try(Connection con=ConexionSQLite.obtenerConexion()){try(Statement st=con.createStatement()){st.execute("PRAGMA query_only=ON");}
            if(!existeTabla(con,"sesiones_forenses"))return new Situacion("",Map.of());long id=-1;String uuid="";
            // Only the highest id_sesion with estado ABIERTA is considered; id stays -1 when there
            // is none.
            try(PreparedStatement ps=con.prepareStatement("SELECT id_sesion,uuid_sesion FROM sesiones_forenses WHERE estado='ABIERTA' ORDER BY id_sesion DESC LIMIT 1");ResultSet rs=ps.executeQuery()){if(rs.next()){id=rs.getLong(1);uuid=rs.getString(2);}}
            // With an open session but no operations table, the UUID is reported with an empty
            // map, so requiereAtencion returns false.
            if(id<0||!existeTabla(con,"operaciones_forenses"))return new Situacion(uuid,Map.of());
            List<String> motivos=new ArrayList<>();
            // Reasons are read oldest operation first, the order in which ultimosEstados receives
            // them.
            try(PreparedStatement ps=con.prepareStatement("SELECT motivo FROM operaciones_forenses WHERE id_sesion=? AND tipo_operacion='INVENTARIO_LOTE_15DE' ORDER BY id_operacion ASC")){ps.setLong(1,id);try(ResultSet rs=ps.executeQuery()){while(rs.next())motivos.add(rs.getString(1));}}
            // Solo quedan los inventarios cuyo último estado no es CONFIRMADO
            Map<String,String> estados=ContratoInventarioLoteForense15DEC.ultimosEstados(motivos);estados.entrySet().removeIf(e->"CONFIRMADO".equals(e.getValue()));
            return new Situacion(uuid,estados);
        }catch(SQLException ex){throw new IllegalStateException("No se pudo comprobar el inventario de la sesión forense.",ex);}
    }
    private static boolean existeTabla(Connection con,String tabla) throws SQLException{try(PreparedStatement ps=con.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")){ps.setString(1,tabla);try(ResultSet rs=ps.executeQuery()){return rs.next();}}}

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lowercase hex characters; a
     * missing SHA-256 provider surfaces as IOException.
     */
    private static String sha(Path p) throws IOException{try{MessageDigest md=MessageDigest.getInstance("SHA-256");try(InputStream in=Files.newInputStream(p)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)md.update(b,0,n);}StringBuilder sb=new StringBuilder();for(byte b:md.digest())sb.append(String.format("%02x",b&0xff));return sb.toString();}catch(NoSuchAlgorithmException e){throw new IOException(e);}}
    /**
     * Lists the database file first, even if it is missing, followed by whichever -wal, -shm and
     * -journal companions exist, so a copy includes state still held in SQLite's side files.
     */
    private static List<Path> conjunto(Path base){List<Path>l=new ArrayList<>();l.add(base);for(String s:new String[]{"-wal","-shm","-journal"}){Path p=Path.of(base.toString()+s);if(Files.exists(p))l.add(p);}return l;}
    // Copia y comprueba que el origen no cambió y que la copia coincide por tamaño y SHA-256
    private static void copiarVerificar(Path origen,Path destino) throws IOException{long tam=Files.size(origen);String antes=sha(origen);Files.copy(origen,destino);if(Files.size(origen)!=tam||!antes.equals(sha(origen))||!antes.equals(sha(destino)))throw new IOException("El archivo cambió durante el respaldo. Cierre otras instancias de BELDELOR.");}

    public static void completarRecuperacionPendienteAlInicio() throws IOException{
        // Does nothing without the marker; its content must match the RECUPERACION_ pattern, which
        // keeps the resolved folder inside Recuperaciones.
        synchronized(MUTEX){Path raiz=soporte();Path marca=raiz.resolve(PENDIENTE);if(!Files.exists(marca))return;String nombre=Files.readString(marca,StandardCharsets.UTF_8).trim();if(!nombre.matches("RECUPERACION_[0-9]{8}_[0-9]{6}_[0-9a-f]{8}"))throw new IOException("Marcador de recuperación inválido.");Path respaldo=raiz.resolve("Respaldos/Recuperaciones").resolve(nombre);Path selector=raiz.resolve(SELECTOR);Path fija=fija();
            // With a selector present and a PREVIA_FIJA folder in the backup, the fixed file set
            // is replaced by that saved copy. With no selector and beldelor.db missing, the set is
            // restored and verified from the backup's own files. When beldelor.db exists and there
            // is no selector, nothing is copied.
            if(Files.exists(selector)){Path legado=respaldo.resolve("PREVIA_FIJA");if(Files.isDirectory(legado)){for(Path original:conjunto(fija))Files.deleteIfExists(original);for(String s:new String[]{"","-wal","-shm","-journal"}){Path p=legado.resolve("beldelor.db"+s);if(Files.exists(p))Files.copy(p,Path.of(fija.toString()+s));}}}
            else if(!Files.isRegularFile(fija)){Path origen=respaldo.resolve("beldelor.db");if(!Files.isRegularFile(origen))throw new IOException("No se encuentra el respaldo para restaurar la base.");for(String suf:new String[]{"","-wal","-shm","-journal"}){Path p=respaldo.resolve("beldelor.db"+suf);if(Files.exists(p))copiarVerificar(p,Path.of(fija.toString()+suf));}}
            // The marker is removed only after the restore steps succeed; an exception leaves it
            // in place for the next call.
            Files.deleteIfExists(marca);}
    }

    public static Path crearEntornoNuevoConRespaldo() throws IOException{return crearEntornoNuevoConRespaldo(null);}
    /**
     * The no-argument overload passes null, which the manifest records as NO_INFORMADA. tryLock
     * returning null means another process holds the lock, and OverlappingFileLockException means
     * this JVM already does. The try-with-resources releases the lock and closes the channel
     * whether ejecutar returns or throws.
     */
    public static Path crearEntornoNuevoConRespaldo(Situacion situacion) throws IOException{
        // El candado de archivo impide recuperaciones simultáneas entre procesos
        synchronized(MUTEX){Path raiz=soporte();Files.createDirectories(raiz);Path lock=raiz.resolve("recuperacion_entorno_15dx.lock");try(FileChannel canal=FileChannel.open(lock,StandardOpenOption.CREATE,StandardOpenOption.WRITE)){FileLock candado;try{candado=canal.tryLock();}catch(OverlappingFileLockException ex){throw new IOException("Otra recuperación está en curso.",ex);}if(candado==null)throw new IOException("Otra recuperación está en curso.");try(FileLock ignorado=candado){return ejecutar(situacion);}}}
    }
    /**
     * Returns the backup folder. When the connection's file is the fixed beldelor.db, it backs
     * that file up and swaps in an empty one; any other base goes to
     * ejecutarSeleccionadaIndependiente.
     */
    private static Path ejecutar(Situacion situacion) throws IOException{
        Path raiz=soporte();Path base=ConexionSQLite.obtenerArchivoBaseDatos().toPath();Path fija=fija();Path selector=raiz.resolve(SELECTOR);Path marca=raiz.resolve(PENDIENTE);
        if(Files.exists(marca))throw new IOException("Existe una recuperación pendiente. Reinicie BELDELOR.");
        if(!Files.isRegularFile(base)||Files.size(base)==0)throw new IOException("La base anterior no está disponible.");
        // Both paths are made absolute and normalised, so a relative or dotted path to beldelor.db
        // still counts as the fixed file.
        if(!base.toAbsolutePath().normalize().equals(fija.toAbsolutePath().normalize()))return ejecutarSeleccionadaIndependiente(situacion,raiz,base);
        // RECUPERACION_ plus the timestamp and eight UUID characters matches the marker pattern
        // checked at startup, since a UUID string begins with eight hex digits.
        String sello=LocalDateTime.now().format(FECHA)+"_"+UUID.randomUUID().toString().substring(0,8);String nombre="RECUPERACION_"+sello;Path respaldo=raiz.resolve("Respaldos/Recuperaciones").resolve(nombre);Path legado=respaldo.resolve("PREVIA_FIJA");Path nueva=raiz.resolve("beldelor.db.nueva_"+sello);
        // Se exige espacio para el doble de los archivos más un margen de 32 MiB
        List<Path>archivos=conjunto(base);long tam=0;for(Path p:archivos)tam=Math.addExact(tam,Files.size(p));if(!base.equals(fija)&&Files.isRegularFile(fija))for(Path p:conjunto(fija))tam=Math.addExact(tam,Files.size(p));if(Files.getFileStore(raiz).getUsableSpace()<tam*2+32L*1024*1024)throw new IOException("Espacio insuficiente para el respaldo verificado.");
        Files.createDirectories(respaldo);StringBuilder info=new StringBuilder("BELDELOR 7.5.1 - RESGUARDO DE SESIÓN INCONCLUSA\n").append("Sesión: ").append(situacion==null?"NO_INFORMADA":situacion.uuidSesion).append('\n').append("Inventarios: ").append(situacion==null?"NO_INFORMADOS":situacion.inventariosPendientes).append('\n').append("Origen: ").append(base).append("\nLa sesión anterior NO fue cerrada.\n");
        // Each line records the name, size and SHA-256 of the verified copy. A failed copy throws
        // before the marker exists, leaving the live database untouched.
        for(Path p:archivos){Path dst=respaldo.resolve(p.getFileName());copiarVerificar(p,dst);info.append(dst.getFileName()).append(" | ").append(Files.size(dst)).append(" | SHA-256=").append(sha(dst)).append('\n');}
        if(!base.equals(fija)&&Files.exists(fija)){Files.createDirectories(legado);for(Path p:conjunto(fija)){copiarVerificar(p,legado.resolve(p.getFileName()));}}
        // El marcador permite completar la restauración al reiniciar si el cambio de base falla
        Files.writeString(respaldo.resolve("MANIFIESTO_SHA256.txt"),info,StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW);Files.createFile(nueva);Files.writeString(marca,nombre,StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW);
        // Removing the old -wal, -shm and -journal files before the atomic move keeps stale SQLite
        // side files from being paired with the empty database. If any step throws, the marker
        // stays; on the next startup without a selector and with beldelor.db missing, the backup
        // is copied back.
        try{for(Path p:conjunto(fija))Files.deleteIfExists(p);Files.move(nueva,fija,StandardCopyOption.ATOMIC_MOVE);Files.deleteIfExists(selector);Files.deleteIfExists(marca);return respaldo;}catch(IOException ex){throw new IOException("No se pudo activar la nueva Base de Datos Local. Se conserva el respaldo y el marcador de recuperación.",ex);}
    }

    /**
     * Used when the active base is not the fixed file. It backs up that base set and creates an
     * empty database under Entornos with no space check and no pending marker, so an interruption
     * here is not repaired at startup.
     */
    private static Path ejecutarSeleccionadaIndependiente(Situacion situacion,Path raiz,Path base) throws IOException{
        String sello=LocalDateTime.now().format(FECHA)+"_"+UUID.randomUUID().toString().substring(0,8);
        Path respaldo=raiz.resolve("Respaldos/Recuperaciones/RECUPERACION_"+sello);Path entornos=raiz.resolve("Entornos");Files.createDirectories(respaldo);Files.createDirectories(entornos);
        StringBuilder manifiesto=new StringBuilder("BELDELOR 15DX - RECUPERACIÓN CONSERVADORA\n").append("Base original: ").append(base).append('\n').append("Sesión anterior: ").append(situacion==null?"NO_INFORMADA":situacion.uuidSesion).append('\n').append("Estado anterior: INCONCLUSO; no se cierra la sesión.\n");
        for(Path p:conjunto(base)){Path destino=respaldo.resolve(p.getFileName());copiarVerificar(p,destino);manifiesto.append(destino.getFileName()).append(" | SHA-256=").append(sha(destino)).append('\n');}
        Files.writeString(respaldo.resolve("MANIFIESTO_SHA256.txt"),manifiesto.toString(),StandardCharsets.UTF_8,StandardOpenOption.CREATE_NEW);
        // The name beldelor_recuperado_ plus the timestamp and eight hex characters fits the
        // pattern activaAnterior accepts; the selector is deleted only after
        // activarBaseRecuperada15DX returns.
        Path nueva=entornos.resolve("beldelor_recuperado_"+sello+".db");Files.createFile(nueva);GestorBasesLocales.activarBaseRecuperada15DX(nueva);Files.deleteIfExists(raiz.resolve(SELECTOR));return respaldo;}
}
