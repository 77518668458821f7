#!/bin/sh
# Makes the test files of DecodeTransferSyntaxTest from tiny originals (Debian: dcmtk, libgdcm-tools).
set -e
head() {
cat <<H
(0008,0016) UI =SecondaryCaptureImageStorage
(0008,0018) UI [1.2.826.0.1.3680043.2.1125.9.$1]
(0008,0060) CS [OT]
(0010,0010) PN [Test]
(0020,000d) UI [1.2.826.0.1.3680043.2.1125.9.1]
(0020,000e) UI [1.2.826.0.1.3680043.2.1125.9.2]
(0028,0002) US $2
(0028,0004) CS [$3]
(0028,0010) US $4
(0028,0011) US $5
(0028,0100) US $6
(0028,0101) US $7
(0028,0102) US $(($7 - 1))
(0028,0103) US $8
H
}
# values: awk expression of x, y, f (frame) over w x h x frames, printed as 16-bit hex words or bytes
values() { awk -v w=$1 -v h=$2 -v n=$3 -v fmt=$4 -v sep='\\' "BEGIN{for(f=0;f<n;f++)for(y=0;y<h;y++)for(x=0;x<w;x++){v=int($5);printf((s++?sep:\"\") fmt, v)}}"; }
# 16-bit unsigned 8x8 (J2K encoders need at least 8x8)
{ head 10 1 MONOCHROME2 8 8 16 16 0; printf '%s\n' "(7fe0,0010) OW $(values 8 8 1 %04x 'x*8000+y*900+(x*y)%5*13')"; } > g16.txt
dump2dcm +ti g16.txt g16.dcm
dcmconv -F +ti g16.dcm g16_bare.dcm
dcmconv +te g16.dcm g16_el.dcm
dcmconv +tb g16.dcm g16_eb.dcm
dcmconv +td g16.dcm g16_df.dcm
dcmcrle g16.dcm g16_rle.dcm
dcmcjpeg +el g16.dcm g16_57.dcm
dcmcjpeg +e1 g16.dcm g16_70.dcm
dcmcjpls +el g16.dcm g16_80.dcm
dcmcjpls +en +md 2 g16.dcm g16_81.dcm
gdcmconv -K g16.dcm g16_90.dcm
gdcmconv -K -Y g16.dcm g16_91.dcm
# 8-bit 8x8
{ head 11 1 MONOCHROME2 8 8 8 8 0; printf '%s\n' "(7fe0,0010) OB $(values 8 8 1 %02x 'x*30+y*4')"; } > g8.txt
dump2dcm +te g8.txt g8.dcm
dcmcjpeg +eb +q 100 g8.dcm g8_50.dcm
dcmcjpeg +el g8.dcm g8_57.dcm
dcmcjpeg +e1 g8.dcm g8_70.dcm
dcmcjpls +el g8.dcm g8_80.dcm
# signed 16-bit with a window, MONOCHROME1, RGB, palette colour (explicit little endian)
{ head 12 1 MONOCHROME2 4 2 16 16 1; printf '%s\n' '(0028,1050) DS [0]' '(0028,1051) DS [2000]' '(7fe0,0010) OW 8000\fc18\ffff\0000\0001\03e8\7fff\fffe'; } > s16.txt
dump2dcm +te s16.txt s16.dcm
{ head 13 1 MONOCHROME1 4 2 8 8 0; printf '%s\n' '(7fe0,0010) OB 00\01\02\03\64\c8\fe\ff'; } > m1.txt
dump2dcm +te m1.txt m1.dcm
{ head 14 3 RGB 2 5 8 8 0; printf '%s\n' '(0028,0006) US 0' '(7fe0,0010) OB c0\20\20\20\c0\20\20\20\c0\80\80\80\40\60\80\ff\00\00\00\ff\00\00\00\ff\10\20\30\fe\fd\fc'; } > rgb.txt
dump2dcm +te rgb.txt rgb.dcm
# 5 pixels a row: rows of 15 bytes, which SWT pads to 16
dcmcjpeg +eb +q 100 +s4 rgb.dcm rgb_50.dcm
dcmcjpeg +el rgb.dcm rgb_57.dcm
dcmcjpls +el rgb.dcm rgb_80.dcm
{ head 15 1 "PALETTE COLOR" 4 2 8 8 0; cat <<P
(0028,1101) US 4\0\16
(0028,1102) US 4\0\16
(0028,1103) US 4\0\16
(0028,1201) OW 0000\ffff\8000\1000
(0028,1202) OW 0000\0000\8000\2000
(0028,1203) OW ffff\0000\8000\3000
(7fe0,0010) OB 00\01\02\03\03\02\01\00
P
} > pal.txt
dump2dcm +te pal.txt pal.dcm
# multi-frame: 3 frames of 12-bit data in 16 bits
{ head 16 1 MONOCHROME2 8 8 16 12 0; printf '%s\n' '(0028,0008) IS [3]'; printf '%s\n' "(7fe0,0010) OW $(values 8 8 3 %04x 'x*100+y*10+f*1000')"; } > mf.txt
dump2dcm +te mf.txt mf.dcm
gdcmconv -K mf.dcm mf_90.dcm
dcmcjpeg +e1 mf.dcm mf_70.dcm
dcmcjpeg +ee mf.dcm mf_51.dcm
# flat 8-bit: lossless JPEG with a Huffman table of one code
{ head 18 1 MONOCHROME2 4 2 8 8 0; printf '%s\n' '(7fe0,0010) OB 05\05\05\05\05\05\05\05'; } > flat.txt
dump2dcm +te flat.txt flat.dcm
dcmcjpeg +e1 flat.dcm flat_70.dcm
rm flat.dcm
# lossless JPEG cut after its SOI marker and a comment
{ printf '%s\n' '(0002,0010) UI [1.2.840.10008.1.2.4.70]'; head 19 1 MONOCHROME2 4 2 8 8 0; cat <<P
(7fe0,0010) OB (PixelSequence #=2)
(fffe,e000) pi (no value available)
(fffe,e000) pi ff\d8\ff\fe\00\04\41\42
(fffe,e0dd) na (SequenceDelimitationItem)
P
} > cut.txt
dump2dcm cut.txt cut_70.dcm
# MPEG-2: an encapsulated stream of two start codes; decoding it is not implemented
{ printf '%s\n' '(0002,0010) UI [1.2.840.10008.1.2.4.100]'; head 17 3 YBR_PARTIAL_420 8 8 8 8 0; cat <<P
(7fe0,0010) OB (PixelSequence #=2)
(fffe,e000) pi (no value available)
(fffe,e000) pi 00\00\01\b3\00\00\01\b7
(fffe,e0dd) na (SequenceDelimitationItem)
P
} > mpg.txt
dump2dcm mpg.txt mpg.dcm
rm -f *.txt
