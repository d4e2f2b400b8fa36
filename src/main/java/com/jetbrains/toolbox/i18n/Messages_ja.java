package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {
  private static final String[] strings;
  private static final Object[] table;

  // Decodes the string pool in chunks, then builds the key/value table from it.
  static {
    String[] decoded = new String[722];
    int index = 0;
    String encoded = "";
    int length = ""
    .length();
    char chunkLength = '\u0018';
    int position = -1;
    outer: while (true) {
      int key = 121;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int stage = -1;
      while (true) {
        int previousStage = stage;
        String value = decodeString(key, toChars(chunk));
        switch (stage) {
          case 0:
            {
              decoded[index++] = value;
              if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                break;
              }
              strings = decoded;
              Object[] entries = new Object[1378];
              entries[0] = "";
              entries[1] = strings[311];
              entries[2] = strings[301];
              entries[3] = strings[231];
              entries[4] = strings[574];
              entries[5] = strings[282];
              entries[6] = strings[340];
              entries[7] = strings[92];
              entries[10] = strings[641];
              entries[11] = strings[678];
              entries[16] = strings[11];
              entries[17] = strings[603];
              entries[18] = strings[394];
              entries[19] = strings[617];
              entries[22] = strings[653];
              entries[23] = strings[63];
              entries[28] = strings[173];
              entries[29] = strings[334];
              entries[32] = strings[383];
              entries[33] = strings[434];
              entries[36] = strings[216];
              entries[37] = strings[411];
              entries[42] = strings[183];
              entries[43] = strings[449];
              entries[46] = strings[553];
              entries[47] = strings[631];
              entries[48] = strings[704];
              entries[49] = strings[376];
              entries[50] = strings[710];
              entries[51] = strings[674];
              entries[62] = strings[77];
              entries[63] = strings[124];
              entries[68] = strings[15];
              entries[69] = strings[322];
              entries[70] = strings[588];
              entries[71] = strings[49];
              entries[72] = strings[423];
              entries[73] = strings[444];
              entries[74] = strings[460];
              entries[75] = strings[365];
              entries[82] = strings[184];
              entries[83] = strings[167];
              entries[84] = strings[246];
              entries[85] = strings[539];
              entries[86] = strings[52];
              entries[87] = new String[]{strings[426]};
              entries[94] = strings[591];
              entries[95] = strings[640];
              entries[96] = strings[700];
              entries[97] = strings[359];
              entries[98] = strings[134];
              entries[99] = strings[232];
              entries[100] = strings[366];
              entries[101] = strings[185];
              entries[108] = strings[298];
              entries[109] = strings[518];
              entries[116] = strings[233];
              entries[117] = strings[50];
              entries[120] = strings[587];
              entries[121] = strings[377];
              entries[128] = strings[542];
              entries[129] = strings[272];
              entries[132] = strings[432];
              entries[133] = strings[686];
              entries[136] = strings[522];
              entries[137] = strings[666];
              entries[142] = strings[671];
              entries[143] = strings[210];
              entries[148] = strings[166];
              entries[149] = strings[331];
              entries[150] = strings[341];
              entries[151] = strings[312];
              entries[158] = strings[195];
              entries[159] = strings[344];
              entries[164] = strings[35];
              entries[165] = strings[714];
              entries[166] = strings[249];
              entries[167] = strings[484];
              entries[168] = strings[715];
              entries[169] = strings[267];
              entries[170] = strings[268];
              entries[171] = strings[132];
              entries[172] = strings[30];
              entries[173] = strings[550];
              entries[174] = strings[226];
              entries[175] = strings[192];
              entries[176] = strings[465];
              entries[177] = strings[279];
              entries[178] = strings[4];
              entries[179] = new String[]{strings[289]};
              entries[180] = strings[520];
              entries[181] = strings[36];
              entries[182] = strings[224];
              entries[183] = strings[280];
              entries[184] = strings[269];
              entries[185] = strings[271];
              entries[194] = strings[597];
              entries[195] = strings[74];
              entries[196] = strings[360];
              entries[197] = strings[683];
              entries[198] = strings[712];
              entries[199] = strings[315];
              entries[202] = strings[566];
              entries[203] = strings[608];
              entries[204] = strings[323];
              entries[205] = strings[716];
              entries[208] = strings[675];
              entries[209] = strings[694];
              entries[210] = strings[211];
              entries[211] = strings[466];
              entries[212] = strings[420];
              entries[213] = strings[708];
              entries[214] = strings[543];
              entries[215] = strings[140];
              entries[216] = strings[651];
              entries[217] = strings[592];
              entries[220] = strings[151];
              entries[221] = strings[488];
              entries[222] = strings[108];
              entries[223] = strings[203];
              entries[224] = strings[534];
              entries[225] = strings[215];
              entries[230] = strings[31];
              entries[231] = strings[23];
              entries[232] = strings[391];
              entries[233] = strings[527];
              entries[236] = strings[283];
              entries[237] = strings[378];
              entries[244] = strings[64];
              entries[245] = strings[495];
              entries[246] = strings[262];
              entries[247] = strings[438];
              entries[248] = strings[115];
              entries[249] = strings[72];
              entries[250] = strings[548];
              entries[251] = strings[336];
              entries[252] = strings[445];
              entries[253] = strings[142];
              entries[254] = strings[290];
              entries[255] = strings[337];
              entries[258] = strings[481];
              entries[259] = strings[332];
              entries[262] = strings[308];
              entries[263] = strings[372];
              entries[264] = strings[34];
              entries[265] = strings[355];
              entries[266] = strings[718];
              entries[267] = strings[598];
              entries[268] = strings[429];
              entries[269] = strings[159];
              entries[272] = strings[112];
              entries[273] = strings[505];
              entries[274] = strings[705];
              entries[275] = strings[658];
              entries[278] = strings[414];
              entries[279] = strings[318];
              entries[280] = strings[287];
              entries[281] = strings[635];
              entries[286] = strings[342];
              entries[287] = strings[230];
              entries[288] = strings[319];
              entries[289] = strings[421];
              entries[296] = strings[427];
              entries[297] = strings[551];
              entries[298] = strings[619];
              entries[299] = strings[291];
              entries[300] = strings[590];
              entries[301] = strings[632];
              entries[302] = strings[43];
              entries[303] = strings[685];
              entries[304] = strings[660];
              entries[305] = strings[281];
              entries[318] = strings[85];
              entries[319] = strings[198];
              entries[320] = strings[145];
              entries[321] = strings[220];
              entries[328] = strings[16];
              entries[329] = strings[103];
              entries[332] = strings[416];
              entries[333] = strings[596];
              entries[336] = strings[719];
              entries[337] = strings[625];
              entries[340] = strings[130];
              entries[341] = strings[496];
              entries[342] = strings[585];
              entries[343] = strings[309];
              entries[350] = strings[278];
              entries[351] = strings[32];
              entries[352] = strings[450];
              entries[353] = strings[351];
              entries[354] = strings[600];
              entries[355] = strings[82];
              entries[358] = strings[464];
              entries[359] = strings[662];
              entries[362] = strings[305];
              entries[363] = strings[692];
              entries[364] = strings[259];
              entries[365] = strings[580];
              entries[366] = strings[37];
              entries[367] = strings[669];
              entries[368] = strings[0];
              entries[369] = strings[652];
              entries[374] = strings[604];
              entries[375] = strings[494];
              entries[380] = strings[375];
              entries[381] = strings[663];
              entries[384] = strings[504];
              entries[385] = strings[147];
              entries[386] = strings[53];
              entries[387] = strings[530];
              entries[392] = strings[390];
              entries[393] = strings[141];
              entries[398] = strings[531];
              entries[399] = new String[]{strings[581]};
              entries[402] = strings[720];
              entries[403] = strings[68];
              entries[404] = strings[561];
              entries[405] = strings[350];
              entries[408] = strings[557];
              entries[409] = strings[611];
              entries[412] = strings[81];
              entries[413] = strings[244];
              entries[418] = strings[157];
              entries[419] = strings[623];
              entries[424] = strings[709];
              entries[425] = strings[436];
              entries[430] = strings[506];
              entries[431] = new String[]{strings[417]};
              entries[432] = strings[24];
              entries[433] = strings[158];
              entries[434] = strings[181];
              entries[435] = strings[170];
              entries[436] = strings[508];
              entries[437] = strings[55];
              entries[440] = strings[439];
              entries[441] = strings[104];
              entries[442] = strings[162];
              entries[443] = strings[128];
              entries[444] = strings[624];
              entries[445] = strings[7];
              entries[446] = strings[296];
              entries[447] = strings[544];
              entries[448] = strings[205];
              entries[449] = strings[303];
              entries[452] = strings[361];
              entries[453] = strings[643];
              entries[454] = strings[430];
              entries[455] = strings[424];
              entries[458] = strings[288];
              entries[459] = strings[18];
              entries[462] = strings[419];
              entries[463] = strings[500];
              entries[464] = strings[497];
              entries[465] = strings[186];
              entries[470] = strings[487];
              entries[471] = strings[97];
              entries[474] = strings[577];
              entries[475] = strings[528];
              entries[480] = strings[367];
              entries[481] = strings[66];
              entries[482] = strings[638];
              entries[483] = strings[345];
              entries[484] = strings[44];
              entries[485] = strings[667];
              entries[486] = strings[701];
              entries[487] = strings[172];
              entries[488] = strings[456];
              entries[489] = strings[19];
              entries[490] = strings[155];
              entries[491] = strings[237];
              entries[492] = strings[425];
              entries[493] = strings[655];
              entries[494] = strings[201];
              entries[495] = strings[179];
              entries[498] = strings[636];
              entries[499] = strings[468];
              entries[500] = strings[2];
              entries[501] = strings[22];
              entries[504] = strings[228];
              entries[505] = strings[247];
              entries[506] = strings[607];
              entries[507] = strings[384];
              entries[510] = strings[690];
              entries[511] = strings[405];
              entries[512] = strings[121];
              entries[513] = strings[60];
              entries[514] = strings[69];
              entries[515] = strings[164];
              entries[516] = strings[385];
              entries[517] = strings[599];
              entries[518] = strings[101];
              entries[519] = strings[547];
              entries[522] = strings[87];
              entries[523] = strings[620];
              entries[526] = strings[6];
              entries[527] = strings[320];
              entries[528] = strings[107];
              entries[529] = strings[698];
              entries[530] = strings[540];
              entries[531] = strings[681];
              entries[532] = strings[469];
              entries[533] = strings[95];
              entries[534] = strings[154];
              entries[535] = strings[182];
              entries[540] = strings[406];
              entries[541] = strings[521];
              entries[542] = strings[379];
              entries[543] = strings[682];
              entries[544] = strings[388];
              entries[545] = strings[39];
              entries[548] = strings[98];
              entries[549] = strings[529];
              entries[550] = strings[258];
              entries[551] = strings[227];
              entries[552] = strings[196];
              entries[553] = strings[254];
              entries[554] = strings[212];
              entries[555] = strings[277];
              entries[558] = strings[451];
              entries[559] = strings[396];
              entries[566] = strings[275];
              entries[567] = strings[501];
              entries[568] = strings[644];
              entries[569] = strings[325];
              entries[572] = strings[27];
              entries[573] = strings[516];
              entries[574] = strings[209];
              entries[575] = strings[633];
              entries[580] = strings[707];
              entries[581] = strings[642];
              entries[584] = strings[435];
              entries[585] = strings[338];
              entries[590] = strings[601];
              entries[591] = strings[261];
              entries[598] = strings[673];
              entries[599] = strings[12];
              entries[602] = strings[476];
              entries[603] = strings[264];
              entries[604] = strings[473];
              entries[605] = strings[326];
              entries[606] = strings[452];
              entries[607] = strings[400];
              entries[614] = strings[492];
              entries[615] = strings[613];
              entries[616] = strings[703];
              entries[617] = strings[431];
              entries[618] = strings[621];
              entries[619] = strings[407];
              entries[622] = strings[397];
              entries[623] = strings[252];
              entries[624] = strings[354];
              entries[625] = strings[61];
              entries[626] = strings[8];
              entries[627] = strings[266];
              entries[630] = strings[380];
              entries[631] = strings[570];
              entries[632] = strings[123];
              entries[633] = strings[428];
              entries[636] = strings[656];
              entries[637] = strings[437];
              entries[638] = strings[616];
              entries[639] = strings[25];
              entries[642] = strings[138];
              entries[643] = strings[139];
              entries[650] = strings[14];
              entries[651] = strings[33];
              entries[652] = strings[433];
              entries[653] = strings[526];
              entries[656] = strings[80];
              entries[657] = strings[105];
              entries[662] = strings[485];
              entries[663] = strings[560];
              entries[664] = strings[568];
              entries[665] = strings[637];
              entries[666] = strings[650];
              entries[667] = strings[88];
              entries[672] = strings[180];
              entries[673] = strings[562];
              entries[674] = strings[575];
              entries[675] = strings[51];
              entries[678] = strings[292];
              entries[679] = strings[248];
              entries[686] = strings[238];
              entries[687] = strings[122];
              entries[688] = strings[532];
              entries[689] = strings[554];
              entries[700] = strings[639];
              entries[701] = new String[]{strings[455]};
              entries[702] = strings[91];
              entries[703] = strings[373];
              entries[704] = strings[563];
              entries[705] = strings[202];
              entries[718] = strings[615];
              entries[719] = strings[144];
              entries[728] = strings[116];
              entries[729] = strings[29];
              entries[732] = strings[89];
              entries[733] = strings[229];
              entries[734] = strings[514];
              entries[735] = strings[234];
              entries[736] = strings[117];
              entries[737] = strings[349];
              entries[742] = strings[584];
              entries[743] = strings[606];
              entries[744] = strings[284];
              entries[745] = strings[118];
              entries[748] = strings[593];
              entries[749] = strings[83];
              entries[750] = strings[447];
              entries[751] = strings[627];
              entries[754] = strings[294];
              entries[755] = strings[691];
              entries[756] = strings[489];
              entries[757] = strings[47];
              entries[764] = strings[260];
              entries[765] = strings[558];
              entries[766] = strings[316];
              entries[767] = strings[222];
              entries[772] = strings[618];
              entries[773] = strings[382];
              entries[776] = strings[486];
              entries[777] = strings[441];
              entries[778] = strings[403];
              entries[779] = strings[67];
              entries[780] = strings[454];
              entries[781] = strings[578];
              entries[784] = strings[614];
              entries[785] = strings[458];
              entries[794] = strings[387];
              entries[795] = strings[609];
              entries[796] = strings[313];
              entries[797] = strings[197];
              entries[798] = strings[41];
              entries[799] = strings[630];
              entries[802] = strings[245];
              entries[803] = strings[352];
              entries[804] = strings[564];
              entries[805] = strings[168];
              entries[806] = strings[490];
              entries[807] = strings[512];
              entries[808] = strings[457];
              entries[809] = strings[160];
              entries[814] = strings[75];
              entries[815] = strings[163];
              entries[816] = strings[448];
              entries[817] = strings[206];
              entries[820] = strings[533];
              entries[821] = strings[241];
              entries[822] = strings[471];
              entries[823] = strings[191];
              entries[832] = strings[143];
              entries[833] = strings[634];
              entries[836] = strings[622];
              entries[837] = strings[135];
              entries[840] = strings[347];
              entries[841] = strings[583];
              entries[842] = strings[348];
              entries[843] = strings[649];
              entries[844] = strings[273];
              entries[845] = strings[177];
              entries[846] = strings[93];
              entries[847] = strings[175];
              entries[852] = strings[146];
              entries[853] = strings[392];
              entries[854] = strings[462];
              entries[855] = strings[62];
              entries[858] = strings[717];
              entries[859] = strings[17];
              entries[860] = strings[152];
              entries[861] = strings[699];
              entries[864] = strings[250];
              entries[865] = strings[190];
              entries[868] = strings[410];
              entries[869] = strings[218];
              entries[876] = strings[213];
              entries[877] = strings[687];
              entries[878] = strings[171];
              entries[879] = strings[73];
              entries[880] = strings[572];
              entries[881] = strings[595];
              entries[890] = strings[102];
              entries[891] = strings[343];
              entries[892] = strings[235];
              entries[893] = strings[510];
              entries[906] = strings[665];
              entries[907] = strings[3];
              entries[908] = strings[223];
              entries[909] = strings[401];
              entries[914] = strings[156];
              entries[915] = strings[684];
              entries[916] = strings[459];
              entries[917] = strings[515];
              entries[920] = strings[659];
              entries[921] = strings[537];
              entries[922] = strings[579];
              entries[923] = strings[413];
              entries[924] = strings[321];
              entries[925] = strings[251];
              entries[928] = strings[461];
              entries[929] = strings[297];
              entries[930] = strings[443];
              entries[931] = strings[1];
              entries[932] = strings[193];
              entries[933] = strings[412];
              entries[934] = strings[194];
              entries[935] = strings[79];
              entries[936] = strings[127];
              entries[937] = strings[59];
              entries[940] = strings[363];
              entries[941] = strings[654];
              entries[942] = strings[689];
              entries[943] = strings[576];
              entries[948] = strings[408];
              entries[949] = strings[422];
              entries[950] = strings[628];
              entries[951] = strings[630];
              entries[960] = strings[94];
              entries[961] = strings[56];
              entries[972] = strings[286];
              entries[973] = strings[317];
              entries[982] = strings[676];
              entries[983] = strings[398];
              entries[988] = strings[131];
              entries[989] = strings[446];
              entries[990] = strings[299];
              entries[991] = strings[9];
              entries[998] = strings[706];
              entries[999] = strings[594];
              entries[1002] = strings[677];
              entries[1003] = strings[374];
              entries[1006] = strings[549];
              entries[1007] = strings[295];
              entries[1010] = strings[109];
              entries[1011] = strings[13];
              entries[1014] = strings[204];
              entries[1015] = strings[661];
              entries[1016] = strings[161];
              entries[1017] = strings[395];
              entries[1018] = strings[535];
              entries[1019] = strings[46];
              entries[1020] = strings[538];
              entries[1021] = strings[148];
              entries[1024] = strings[404];
              entries[1025] = strings[239];
              entries[1026] = strings[10];
              entries[1027] = strings[386];
              entries[1028] = strings[38];
              entries[1029] = strings[467];
              entries[1038] = strings[482];
              entries[1039] = strings[409];
              entries[1042] = strings[71];
              entries[1043] = strings[243];
              entries[1052] = strings[695];
              entries[1053] = strings[200];
              entries[1056] = strings[208];
              entries[1057] = strings[402];
              entries[1058] = strings[559];
              entries[1059] = strings[513];
              entries[1060] = strings[470];
              entries[1061] = strings[524];
              entries[1062] = strings[119];
              entries[1063] = strings[176];
              entries[1064] = strings[110];
              entries[1065] = strings[721];
              entries[1068] = strings[498];
              entries[1069] = strings[357];
              entries[1070] = strings[362];
              entries[1071] = strings[48];
              entries[1072] = strings[356];
              entries[1073] = strings[569];
              entries[1082] = strings[555];
              entries[1083] = strings[370];
              entries[1086] = strings[335];
              entries[1087] = strings[65];
              entries[1088] = strings[541];
              entries[1089] = strings[189];
              entries[1090] = strings[507];
              entries[1091] = strings[552];
              entries[1092] = strings[679];
              entries[1093] = new String[]{strings[480]};
              entries[1100] = strings[28];
              entries[1101] = strings[42];
              entries[1104] = strings[602];
              entries[1105] = strings[573];
              entries[1106] = strings[302];
              entries[1107] = strings[586];
              entries[1108] = strings[610];
              entries[1109] = strings[285];
              entries[1116] = strings[136];
              entries[1117] = strings[327];
              entries[1120] = strings[589];
              entries[1121] = strings[178];
              entries[1122] = strings[463];
              entries[1123] = strings[346];
              entries[1124] = strings[339];
              entries[1125] = strings[293];
              entries[1132] = strings[328];
              entries[1133] = strings[129];
              entries[1136] = strings[688];
              entries[1137] = strings[329];
              entries[1138] = strings[605];
              entries[1139] = strings[70];
              entries[1140] = strings[96];
              entries[1141] = strings[86];
              entries[1142] = strings[324];
              entries[1143] = strings[276];
              entries[1150] = strings[236];
              entries[1151] = strings[257];
              entries[1152] = strings[399];
              entries[1153] = strings[582];
              entries[1164] = strings[612];
              entries[1165] = strings[475];
              entries[1166] = strings[415];
              entries[1167] = strings[664];
              entries[1168] = strings[369];
              entries[1169] = strings[453];
              entries[1170] = strings[333];
              entries[1171] = strings[58];
              entries[1172] = strings[45];
              entries[1173] = strings[263];
              entries[1176] = strings[393];
              entries[1177] = strings[90];
              entries[1178] = strings[54];
              entries[1179] = strings[207];
              entries[1180] = strings[668];
              entries[1181] = strings[511];
              entries[1182] = strings[240];
              entries[1183] = strings[314];
              entries[1186] = strings[713];
              entries[1187] = strings[670];
              entries[1188] = strings[106];
              entries[1189] = new String[]{strings[187]};
              entries[1192] = strings[221];
              entries[1193] = strings[274];
              entries[1196] = strings[150];
              entries[1197] = strings[491];
              entries[1198] = strings[477];
              entries[1199] = strings[418];
              entries[1200] = strings[536];
              entries[1201] = strings[381];
              entries[1204] = strings[646];
              entries[1205] = strings[219];
              entries[1208] = strings[672];
              entries[1209] = strings[174];
              entries[1210] = strings[565];
              entries[1211] = strings[307];
              entries[1212] = strings[647];
              entries[1213] = strings[523];
              entries[1214] = strings[364];
              entries[1215] = strings[217];
              entries[1216] = strings[99];
              entries[1217] = strings[368];
              entries[1218] = strings[389];
              entries[1219] = strings[40];
              entries[1222] = strings[100];
              entries[1223] = strings[255];
              entries[1226] = strings[571];
              entries[1227] = strings[545];
              entries[1228] = strings[711];
              entries[1229] = strings[165];
              entries[1238] = strings[57];
              entries[1239] = strings[149];
              entries[1240] = strings[111];
              entries[1241] = strings[474];
              entries[1244] = strings[265];
              entries[1245] = strings[657];
              entries[1246] = strings[680];
              entries[1247] = new String[]{strings[113]};
              entries[1250] = strings[310];
              entries[1251] = strings[26];
              entries[1256] = strings[304];
              entries[1257] = strings[188];
              entries[1262] = strings[169];
              entries[1263] = strings[472];
              entries[1286] = strings[242];
              entries[1287] = strings[76];
              entries[1290] = strings[556];
              entries[1291] = strings[353];
              entries[1296] = strings[371];
              entries[1297] = strings[702];
              entries[1300] = strings[629];
              entries[1301] = strings[517];
              entries[1302] = strings[493];
              entries[1303] = strings[502];
              entries[1310] = strings[153];
              entries[1311] = strings[696];
              entries[1312] = strings[626];
              entries[1313] = strings[503];
              entries[1314] = strings[499];
              entries[1315] = strings[20];
              entries[1318] = strings[120];
              entries[1319] = strings[21];
              entries[1326] = strings[5];
              entries[1327] = strings[509];
              entries[1328] = strings[133];
              entries[1329] = strings[214];
              entries[1330] = strings[137];
              entries[1331] = strings[270];
              entries[1332] = strings[693];
              entries[1333] = strings[440];
              entries[1342] = strings[330];
              entries[1343] = strings[697];
              entries[1344] = strings[306];
              entries[1345] = strings[114];
              entries[1350] = strings[126];
              entries[1351] = strings[567];
              entries[1352] = strings[199];
              entries[1353] = strings[478];
              entries[1354] = strings[225];
              entries[1355] = strings[519];
              entries[1356] = strings[479];
              entries[1357] = strings[256];
              entries[1362] = strings[648];
              entries[1363] = strings[125];
              entries[1364] = strings[253];
              entries[1365] = strings[78];
              table = entries;
              break outer;
            }
          default:
            decoded[index++] = value;
            if ((position += chunkLength) < length) {
              chunkLength = encoded.charAt(position);
              continue outer;
            }
            encoded = "";
            length = ""
            .length();
            chunkLength = '\u0005';
            position = -1;
            break;
        }
        key = 87;
        position++;
        chunk = encoded.substring(position, position + chunkLength);
        stage = 0;
      }
    }
  }

    public static final String[] get_msgid_plural_table() {
        return new String[] { strings[483], strings[546], strings[645], strings[525], strings[300], strings[358], strings[442], strings[84] };
    }
    public Object lookup(final java.lang.String msgid) {
        int idx;
        {
            int hash_val = msgid.hashCode() & 0x7fffffff;
            // Masking the sign bit keeps the modulus non-negative, so each key starts at one of
            // 689 key/value pairs; a hash of 1000 gives slot 311, array index 622.
            idx = (hash_val % 689) << 1;
        }
        {
            Object found = table[idx];
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
        {
            int hash_val = msgid.hashCode() & 0x7fffffff;
            int incr = ((hash_val % 687) + 1) << 1;
            for (;;) {
                idx += incr;
                if (idx >= 1378)
                    idx -= 1378;
                Object found = table[idx];
                if (found == null)
                    return null;
                if (msgid.equals(found))
                    return table[idx + 1];
            }
        }
    }
    @Override
    public Object handleGetObject (String key) throws MissingResourceException {
        Object found = lookup(key);
        // Plural entries hold an array of forms, and plain lookups return the first one.
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }
    @Override
    public Enumeration getKeys () {
        return
            new Enumeration() {
                private int idx = 0;
                {
                    ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
                    // Start at the first occupied key slot, skipping empty pairs two entries at a
                    // time.
                    while (idx < 1378 && table[idx] == null) {
                        idx += 2;
                        if (handlers == null)
                            break;
                    }
                }
                @Override
                public boolean hasMoreElements () {
                    return (idx < 1378);
                }
                @Override
                public Object nextElement () {
                    Object key = table[idx];
                    do
                        idx += 2;
                    while (idx < 1378 && table[idx] == null);
                    return key;
                }
            };
    }
    public static long pluralEval (long n) {
        // Every count maps to plural form index 0.
        return 0L;
    }
    public ResourceBundle getParent () {
        return parent;
    }
    private static char[] toChars (String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // A string of one character gets its only character XORed with 0x1e.
            chars[0] ^= 0x1e;
        }
        return chars;
    }
    // XORs each char with the key and a position-dependent mask, then interns the result.
    private static String decodeString (int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 83;
                    break;
                case 5:
                    mask = 49;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
