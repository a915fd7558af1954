import javax.microedition.lcdui.Image;

/**
 * Recolors a paletted PNG by editing PLTE entries in a copy of the bytes, then rewriting that
 * chunk's CRC so the decoder accepts it. Returns null if createImage throws.
 */
public class PngPaletteRecolorer
{
	//3 value in palette: Red, Green and Blue.

	   public Image recolorImage(byte [] imgData, int colorsOld[], int colorsNew[]) {
		
		 byte[] newImgData = new byte[imgData.length];
		
		 System.arraycopy(imgData, 0, newImgData, 0, imgData.length);
		 
		 Image myImg = null;
		 //Контейнер под данные чанка палитры.
		 int palette[] = {0,0,0};
		 locatePalette(newImgData,  palette);
		 
		 // colorsNew must be at least as long as colorsOld. Colors are 0xRRGGBB ints.
		 for (int i=0; i< colorsOld.length; i++)
		 {
			 replaceColor(newImgData, palette, colorsOld[i], colorsNew[i] );
		 }
			writePaletteCrc(newImgData, palette);
		
		 	/*возвращает image с рассчитаным хеш от палитры*/
		 try{
		 myImg = Image.createImage(newImgData, 0, imgData.length);
		 }
		 catch(Exception e){
			 System.out.println("getPalettedImage  &&  "+e.toString() );
		 }
			return myImg ;
	   }

	   /*locatePalette находит заголовок чанка PLTE и расчитывает адреса с
	     данными RGB-палитры и Crc-палитры*/
	   private void locatePalette(byte[] imgData,  int[] palette)
	   {
			// Starts after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type,
			// the data and a 4-byte CRC, hence the step of 8 + length + 4. The data must contain a
			// PLTE chunk, or the index runs past the array.
			int i=8;
			/* 0x50 0x4C 0x54 0x45 */
			while(imgData[i+4]!=(byte)0x50 || imgData[i+5]!=(byte)0x4C ||
				   imgData[i+6]!=(byte)0x54 || imgData[i+7]!=(byte)0x45){
				   i+=8+readInt(imgData,i)+4;
			}
			// palette becomes {data start, CRC offset, entry count}. For example, a 48-byte PLTE
			// gives 16 entries.
			palette[2]=readInt(imgData, i)/3;/*количество значений RGB*/
			palette[0]=i+8;/*адрес начала значений RGB в массиве покадрового
			считывания файла изображения*/
			palette[1]=i+8+readInt(imgData, i)/*адрес значения Crc*/
			;
		}

	  private int readInt(byte[] data, int offset ){
		  return ((data[offset]&0xFF)<<24)|((data[offset+1]&0xFF)<<16)|
				 ((data[offset+2]&0xFF)<<8)|(data[offset+3]&0xFF);
	   }

	   // replaceColor ищет в палитре указанное значение и заменяет его
       //  новым значением цвета.
	   private void replaceColor(byte[] data, int[] palette, int color, int newColor)
	   {
		   byte RColor, GColor, BColor;
		   int offset;
		   int i=0;
		   RColor = (byte)((color >> 16)&0xFF);
		   GColor = (byte)((color >> 8)&0xFF);
		   BColor = (byte)(color&0xFF);
		   offset = palette[0];
		   while(i<palette[2]) {
			   if((RColor==data[offset])&&(GColor==data[offset+1])&&(BColor==data[offset+2])){
				   /* ищем среди палитры знч. цв. */
				   data[offset]=(byte)((newColor >> 16)&0xFF);
				   data[offset+1]=(byte)((newColor >> 8)&0xFF);
				   data[offset+2]=(byte)(newColor&0xFF);
			// Only the first matching entry is changed per call.
			break;
			}
		   i++;
		   offset+=3;
	   }
	}

	//посчитать Хеш и внести данные в чанк
	   private void writePaletteCrc(byte[] data, int[] palette)
	   {
			// The CRC covers the 4 type bytes plus the data, hence palette[0] - 4 and count * 3 +
			// 4.
			int crc = crc32(data, palette[0]-4, palette[2]*3+4);
			data[palette[1]]=(byte)((crc >> 24)&0xFF);
			data[palette[1]+1]=(byte)((crc >> 16)&0xFF);
			data[palette[1]+2]=(byte)((crc >> 8)&0xFF);
			data[palette[1]+3]=(byte)(crc&0xFF);
	   }

	   /**
	    * CRC-32 as PNG uses it: reflected polynomial, all-ones start, inverted result. The table
	    * is rebuilt on every call.
	    */
	   private int crc32(byte[] data, int offset, int len) {
			int crc = 0xFFFFFFFF;
			int polynomial = 0xEDB88320,c=0;
			int[] crc_table = new int[256];
			for(int n=0;n<256;n++) {
			c = n;
			for (int k =0; k < 8; k++) {
			if ((c & 1) == 1) {
			 c = polynomial ^ (c >>> 1);
			} else {
			c = c >>> 1;
			}
			}
			crc_table[n] = c;
	   }
		
		for (int n = offset; n < len + offset; n++) {
		crc = crc_table[(crc ^ data[n]) & 0xff] ^ (crc >>> 8);
		}
			return ~crc;
		}		
	
	
}
