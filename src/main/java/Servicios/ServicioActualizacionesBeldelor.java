/*
 * Checks for a newer release and downloads its installer only after verification. consultar builds
 * a Publicacion from the version catalog service, while consultarManifiestoHistorico fetches a
 * small key=value text through conexionSegura and parses it with interpretarManifiesto; both send
 * links through direccionAutorizada. A Publicacion decides on construction whether it is newer
 * than the installed build. descargarVerificada accepts only publications that pass
 * admiteDescargaVerificada, streams the installer into a temporary file while hashing it, and
 * moves it into place only when size, leading bytes and SHA-256 all check out. All shared state is
 * in constants, and the class cannot be instantiated.
 */
package Servicios;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicioActualizacionesBeldelor {
    public static final String VERSION_INSTALADA = "7.5.1-R6";
    /**
     * Compared with a publication's nomenclador when that value is positive; otherwise
     * VERSION_INSTALADA is compared instead.
     */
    public static final int NOMENCLADOR_INSTALADO = 7513;
    public static final String PAGINA_DESCARGAS = "https://portal-descargas.example/actualizaciones-descargas/";
    public static final String URL_MANIFIESTO = "https://portal-descargas.example/actualizaciones.txt";

    /**
     * Accepts major.minor with an optional patch and an optional R revision after a dash or dot,
     * case-insensitive; for example 7.5.1-R6 yields groups 7, 5, 1 and 6, and 7.5 yields 7 and 5
     * with the rest absent.
     */
    private static final Pattern VERSION=Pattern.compile("(?i)^(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-.]R(\\d+))?$");
    private static final Pattern SHA256=Pattern.compile("(?i)^[0-9a-f]{64}$");
    /**
     * The manifest may be at most 16 KiB, and the installer at most 1 GiB (1,073,741,824 bytes).
     */
    private static final int MAX_MANIFIESTO_BYTES=16*1024;
    private static final long MAX_INSTALADOR_BYTES=1024L*1024L*1024L;
    private static final int TIMEOUT_CONEXION_MS=6000;
    private static final int TIMEOUT_LECTURA_MS=20000;

    private ServicioActualizacionesBeldelor(){}

    public static final class Publicacion {
        public final String version; public final int nomenclador; public final String fecha; public final String novedades;
        public final URI pagina; public final URI instalador; public final String sha256; public final boolean esPosterior;
        private Publicacion(String version,int nomenclador,String fecha,String novedades,URI pagina,URI instalador,String sha256){
            this.version=version;this.nomenclador=nomenclador;this.fecha=fecha;this.novedades=novedades;this.pagina=pagina;
            // A positive nomenclador takes precedence. Catalog publications compare it with
            // NOMENCLADOR_INSTALADO, while manifest ones pass 0 and fall back to
            // compararVersiones. For example, 7.6 counts as newer than 7.5.1-R6 because 6 > 5 in
            // the second field.
            this.instalador=instalador;this.sha256=sha256;this.esPosterior=nomenclador>0?nomenclador>NOMENCLADOR_INSTALADO:compararVersiones(version,VERSION_INSTALADA)>0;}
        /**
         * An empty hash, as left by a source without one, fails the 64-hex-digit pattern, so such
         * a publication is never downloadable.
         */
        public boolean admiteDescargaVerificada(){return esPosterior&&instalador!=null&&SHA256.matcher(sha256).matches();}
    }

    /**
     * Compares field by field and returns negative, zero or positive like Integer.compare. Both
     * arrays always have four entries, so 7.5 and 7.5.0-R0 compare equal, while 7.5.1-R6 is below
     * 7.5.1-R7. Malformed strings throw IllegalArgumentException.
     */
    public static int compararVersiones(String a,String b){
        int[] va=numerosVersion(a),vb=numerosVersion(b);
        for(int i=0;i<va.length;i++){int c=Integer.compare(va[i],vb[i]); if(c!=0)return c;}
        return 0;
    }
    private static int[] numerosVersion(String version){
        // Null becomes an empty string, so it fails the match and raises the same exception as any
        // malformed version.
        Matcher m=VERSION.matcher(version==null?"":version.trim());
        if(!m.matches())throw new IllegalArgumentException("Versión BELDELOR no reconocida: "+version);
        // A missing patch or revision counts as 0. Digit runs too long for an int cause a
        // NumberFormatException, which is rethrown as out of range.
        try{return new int[]{Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)),
            m.group(3)==null?0:Integer.parseInt(m.group(3)),m.group(4)==null?0:Integer.parseInt(m.group(4))};}
        catch(NumberFormatException ex){throw new IllegalArgumentException("Versión fuera de rango: "+version,ex);}
    }

    /**
     * Parses Properties text into a Publicacion with nomenclador 0, so newness is judged by the
     * version string alone. The version key is required and validated; pagina defaults to the
     * download page, and instalador and sha256 may be absent.
     */
    public static Publicacion interpretarManifiesto(String texto) throws IOException{
        Properties p=new Properties();
        try(StringReader r=new StringReader(texto==null?"":texto)){p.load(r);}
        String v=p.getProperty("version","").trim();
        // A missing version key gives an empty string, which fails the pattern and becomes an
        // IOException like any malformed value.
        try{numerosVersion(v);}catch(IllegalArgumentException ex){throw new IOException("El servidor publicó una versión no válida.",ex);}
        String fecha=p.getProperty("fecha","").trim(), novedades=p.getProperty("novedades","").trim();
        // Release notes are cut to their first 2500 characters.
        if(novedades.length()>2500)novedades=novedades.substring(0,2500);
        URI pagina=direccionAutorizada(p.getProperty("pagina",PAGINA_DESCARGAS),false);
        URI instalador=direccionAutorizada(p.getProperty("instalador",""),true);
        // Lowercased so it can later be compared with equals against the lowercase digest from
        // hexadecimal.
        String sha=p.getProperty("sha256","").trim().toLowerCase(Locale.ROOT);
        if(!sha.isEmpty()&&!SHA256.matcher(sha).matches())throw new IOException("El manifiesto contiene un SHA-256 inválido.");
        return new Publicacion(v,0,fecha,novedades,pagina,instalador,sha);
    }

    /**
     * Returns null only for a blank optional value. Otherwise the link must use https on one of
     * the two accepted host names, with no user info, no fragment, and either no port or port 443.
     * Syntax errors from URI.create become IOException.
     */
    private static URI direccionAutorizada(String valor,boolean opcional) throws IOException{
        if(valor==null||valor.isBlank()){if(opcional)return null;throw new IOException("Falta un enlace obligatorio en el manifiesto.");}
        try{URI u=URI.create(valor.trim());String host=u.getHost();
            if(!"https".equalsIgnoreCase(u.getScheme())||host==null||(!"portal-descargas.example".equalsIgnoreCase(host)&&!"www.portal-descargas.example".equalsIgnoreCase(host))||u.getUserInfo()!=null||u.getFragment()!=null||(u.getPort()!=-1&&u.getPort()!=443))
                throw new IOException("Enlace no autorizado: debe usar HTTPS en portal-descargas.example.");
            return u;}catch(IllegalArgumentException ex){throw new IOException("Enlace inválido en el manifiesto.",ex);}
    }

    /**
     * Follows up to six hops by hand, since automatic redirects are turned off, so every address
     * is checked by direccionAutorizada before a request is sent to it. Returns the open
     * connection on HTTP 200, and the caller must disconnect it.
     */
    private static HttpURLConnection conexionSegura(URI inicial) throws IOException{
        URI uri=inicial; for(int i=0;i<6;i++){direccionAutorizada(uri.toString(),false);
            HttpURLConnection c=(HttpURLConnection)uri.toURL().openConnection();c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(TIMEOUT_CONEXION_MS);c.setReadTimeout(TIMEOUT_LECTURA_MS);c.setUseCaches(false);
            c.setRequestProperty("User-Agent","BELDELOR-Actualizaciones/"+VERSION_INSTALADA);c.setRequestProperty("Cache-Control","no-cache");
            int codigo=c.getResponseCode();
            if(codigo==HttpURLConnection.HTTP_OK)return c;
            if(codigo!=301&&codigo!=302&&codigo!=303&&codigo!=307&&codigo!=308){c.disconnect();throw new IOException("Servidor de actualizaciones: HTTP "+codigo+".");}
            // The Location value may be relative; resolve makes it absolute against the current
            // address.
            String siguiente=c.getHeaderField("Location");c.disconnect();if(siguiente==null||siguiente.isBlank())throw new IOException("Redirección sin destino.");
            uri=uri.resolve(siguiente);direccionAutorizada(uri.toString(),false);
        }throw new IOException("Demasiadas redirecciones en el sitio de actualizaciones.");
    }

    /**
     * Uses the latest current release from the catalog. The page link is fixed, and the installer
     * link is optional but must pass the same host checks.
     */
    public static Publicacion consultar() throws IOException{
        ServicioCatalogoVersionesBeldelor.Version v=ServicioCatalogoVersionesBeldelor.consultar().ultimaVigentePublicada();
        if(v==null)throw new IOException("No hay una versión vigente publicada.");
        URI pagina=URI.create(PAGINA_DESCARGAS);
        URI instalador=direccionAutorizada(v.urlDescarga,true);
        String sha=v.sha256.trim().toLowerCase(Locale.ROOT);
        if(!sha.isEmpty()&&!SHA256.matcher(sha).matches())throw new IOException("El catálogo publicó un SHA-256 inválido.");
        return new Publicacion(v.denominacion,v.nomenclador,v.fecha,v.novedades,pagina,instalador,sha);
    }

    public static Publicacion consultarManifiestoHistorico() throws IOException{
        HttpURLConnection c=conexionSegura(URI.create(URL_MANIFIESTO));
        try(InputStream in=c.getInputStream()){
            // Reading one byte past the limit detects an oversized body without reading the rest:
            // receiving 16385 bytes means the body is too large.
            byte[] buffer=in.readNBytes(MAX_MANIFIESTO_BYTES+1);
            if(buffer.length>MAX_MANIFIESTO_BYTES)throw new IOException("El aviso de actualizaciones excede el tamaño admitido.");
            return interpretarManifiesto(new String(buffer,StandardCharsets.UTF_8));
        }finally{c.disconnect();}
    }

    /**
     * Saves the file under LOCALAPPDATA, or under the user's home directory when that variable is
     * unset, with a file name built from the version.
     */
    public static Path descargarVerificada(Publicacion publicacion) throws IOException{
        if(publicacion==null||!publicacion.admiteDescargaVerificada())throw new IOException("Esta publicación no permite descarga verificada.");
        String local=System.getenv("LOCALAPPDATA");
        Path directorio=local==null||local.isBlank()?Path.of(System.getProperty("user.home"),"BELDELOR","Actualizaciones"):Path.of(local,"BELDELOR","Actualizaciones");
        Files.createDirectories(directorio);
        Path destino=directorio.resolve("Actualizacion_BELDELOR_"+publicacion.version+".exe");
        // An existing file whose hash already matches is returned without downloading again.
        if(Files.isRegularFile(destino)&&publicacion.sha256.equals(calcularSHA256(destino)))return destino;
        // Writing to a temporary file first keeps a partial or rejected download from ever sitting
        // at destino. The finally block deletes it, which does nothing after a successful move.
        Path temporal=Files.createTempFile(directorio,"descarga-beldelor-",".part");HttpURLConnection c=null;
        try{
            // getContentLengthLong returns -1 when the length is unknown, which passes this check;
            // the running total below enforces the limit in that case.
            c=conexionSegura(publicacion.instalador); long declarado=c.getContentLengthLong(); if(declarado>MAX_INSTALADOR_BYTES)throw new IOException("El instalador excede el tamaño permitido.");
            MessageDigest resumen=resumenSHA256();long total=0;byte[]bloque=new byte[64*1024];
            try(InputStream in=c.getInputStream();OutputStream out=Files.newOutputStream(temporal)){
                // Hashing each block as it is written avoids a second pass over the file.
                int n;while((n=in.read(bloque))!=-1){total+=n;if(total>MAX_INSTALADOR_BYTES)throw new IOException("Descarga excede el límite de seguridad.");resumen.update(bloque,0,n);out.write(bloque,0,n);}
            }
            // Anything under 1024 bytes is rejected before the leading-byte and hash checks.
            if(total<1024)throw new IOException("El archivo descargado no parece un instalador.");
            // Un ejecutable Windows comienza con la firma "MZ"
            try(InputStream in=Files.newInputStream(temporal)){if(in.read()!='M'||in.read()!='Z')throw new IOException("El archivo recibido no es un ejecutable Windows.");}
            String real=hexadecimal(resumen.digest());
            if(!publicacion.sha256.equals(real))throw new IOException("SHA-256 incorrecto. La descarga se descartó.");
            // REPLACE_EXISTING overwrites an earlier file whose hash did not match.
            Files.move(temporal,destino,StandardCopyOption.REPLACE_EXISTING);return destino;
        }finally{if(c!=null)c.disconnect();Files.deleteIfExists(temporal);}
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lowercase hex digits.
     */
    public static String calcularSHA256(Path archivo) throws IOException{
        MessageDigest d=resumenSHA256();try(InputStream in=Files.newInputStream(archivo)){byte[]b=new byte[64*1024];int n;
            while((n=in.read(b))!=-1)d.update(b,0,n);}return hexadecimal(d.digest());
    }
    private static MessageDigest resumenSHA256(){try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException ex){throw new IllegalStateException("La JVM no ofrece SHA-256.",ex);}}
    /**
     * Masking with 255 turns each signed byte into 0 to 255, so a byte of -1 prints as ff rather
     * than as a negative value.
     */
    private static String hexadecimal(byte[]bytes){StringBuilder sb=new StringBuilder(bytes.length*2);for(byte b:bytes)sb.append(String.format(Locale.ROOT,"%02x",b&255));return sb.toString();}
}
